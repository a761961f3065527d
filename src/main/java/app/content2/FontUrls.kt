package app.content2

import app.resources.ReleaseFlags

/**
 * Returns the base URL for font files.
 */
fun fontBaseUrl(): String {
    // Stable releases use the main host and all other builds use the alternate host. Both URLs end
    // in "/".
    return if (ReleaseFlags.isStable()) {
        "https://static.reader.example/assets/fonts/"
    } else {
        "https://static.altreader.example/assets/fonts/"
    }
}
