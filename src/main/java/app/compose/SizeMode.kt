/*
 * Four sizing choices as plain constants, with no behaviour attached.
 */
package app.compose

enum class SizeMode {
    SHRINK, STRETCH, NORMAL, BIG
}
