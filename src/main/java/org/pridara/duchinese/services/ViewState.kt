/*
 * The two phases of a session: practising, then reviewing results.
 */
package org.pridara.duchinese.services

enum class ViewState {
    PRACTICING,
    REVIEWING_RESULTS,
}
