package app.content2

import app.net.ApiClient

/**
 * Returns the base URL for font files.
 */
fun fontBaseUrl(): String {
    // Served by the one configured server; the URL ends in "/".
    return ApiClient.baseUrl + "assets/fonts/"
}
