/*
 * Errors the content layer reports; NotFoundError means a lookup matched nothing.
 */
package org.pridara.duchinese.util

sealed class ContentError: Throwable() {
    object NotFoundError: ContentError()
}
