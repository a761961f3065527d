/*
 * Names the edge of the content that faderMask fades out.
 */
package ui.modifiers

enum class FadeDirection {
    TOP,
    BOTTOM,
    START,
    END
}
