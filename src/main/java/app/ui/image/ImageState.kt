/*
 * Enumerates four image states: idle, locked, downloading and selected.
 */
package app.ui.image

enum class ImageState {
    IDLE,
    LOCKED,
    DOWNLOADING,
    SELECTED
}
