/*
 * Base for decoded responses; formatVersion is sent as the format_version query parameter.
 */
package app.net

abstract class ResponseFormat {
    abstract val formatVersion: String
}
