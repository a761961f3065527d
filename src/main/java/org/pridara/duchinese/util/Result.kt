/*
 * Holds either a Success value l or an Error value r.
 */
package org.pridara.duchinese.util

sealed class Result<out L, out R> {
    data class Success<out L>(val l: L) : Result<L, Nothing>()
    data class Error<out R>(val r: R) : Result<Nothing, R>()
}
