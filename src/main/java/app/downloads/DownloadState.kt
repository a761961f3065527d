/*
 * Three states a lesson or collection download can report to callers.
 */
package app.downloads

enum class DownloadState {
    downloaded,
    notDownloaded,
    downloading
}
