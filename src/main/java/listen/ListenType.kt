/*
 * Defines a one-constant enum that is visible only inside this file.
 */
package listen

private enum class ListenType {
    Listen
}
