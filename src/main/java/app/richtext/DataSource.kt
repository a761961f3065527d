/*
 * Exposes one read-only value; covariant T permits substituting subtype sources.
 */
package app.richtext

interface DataSource<out T> {
    val data: T
}
