/*
 * Declares the home tab as a single serializable navigation destination.
 */
package org.pridara.duchinese.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeTab : Route()
