/*
 * Contract for fetching a path with query parameters as a cancellable response Flow.
 */
package app.net

import kotlinx.coroutines.flow.Flow

interface FetchService<T : ResponseFormat> {
    fun fetch(
        parameters: Map<String, String>,
        path: String,
        disableRetry: Boolean = false
    ): Flow<T>

    fun cancel()
}
