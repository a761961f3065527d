package app.richtext

/**
 * Exposes a single read-only value of type T to its consumers.
 */
interface DataSource<T> {
    val data: T
}
