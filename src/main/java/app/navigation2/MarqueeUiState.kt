/*
 * Holds the immutable screen state for one opened document, which the view model publishes; text
 * fields default to empty and isLoading starts true until a document is applied.
 */
package app.navigation2

import app.content2.Source
import org.pridara.duchinese.models.DocumentOpenSettings

data class MarqueeUiState(
    val documentId: String = "",
    val documentTitle: String = "",
    val documentLevel: String = "",
    val crdUrl: String = "",
    val crdFingerprint: String = "",
    val audioUrl: String = "",
    val audioFingerprint: String = "",
    val source: Source? = null,
    val skipReplaceParent: Boolean = false,
    val openSettings: DocumentOpenSettings? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val activityStartTime: Long = 0,
    val readingDuration: Long = 0
)
