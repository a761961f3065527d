/*
 * Each helper throws the exception its name gives, carrying the message, and so never returns
 * normally.
 */
package app.util

fun throwIllegalState(message: String): Unit = throw IllegalStateException(message)

fun throwIllegalArgument( message: String): Unit = throw IllegalArgumentException(message)

fun throwNoSuchElement(message: String): Unit = throw NoSuchElementException(message)

fun throwIndexOutOfBounds(message: String): Unit = throw IndexOutOfBoundsException(message)
