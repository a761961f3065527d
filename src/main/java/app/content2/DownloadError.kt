/*
 * Lists the failure kinds for the zip download, unzip and temporary-rename steps.
 */
package app.content2

enum class DownloadError {
    ZIP_DOWNLOAD_OUT_OF_SPACE_ERROR,
    ZIP_DOWNLOAD_GENERIC_ERROR,
    UNZIP_OUT_OF_SPACE_ERROR,
    UNZIP_GENERIC_ERROR,
    RENAME_TMP_ERROR
}
