/*
 * Posts download notifications to NotificationCenter on a shared background coroutine scope, so
 * callers return at once instead of waiting for the post, and Java callers reach them as static
 * methods. postNoSpaceLeft first maps the favorite's document type onto the notification's own
 * type enum, then posts.
 */
package app.content2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.pridara.duchinese.models.json.JsonFavorite
import app.notifications.Notification2
import app.notifications.NotificationCenter

object DownloadNotifier {
    
    /**
     * SupervisorJob keeps one failed post from cancelling the scope, so later posts still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    @JvmStatic
    fun postDownloadFinished() {
        scope.launch {
            NotificationCenter.post(Notification2.DownloadFinished)
        }
    }
    
    @JvmStatic
    fun postNoSpaceLeft(documentId: String, documentType: JsonFavorite.DocumentType) {
        scope.launch {
            val notifDocType = when (documentType) {
                JsonFavorite.DocumentType.COURSE -> Notification2.NoSpaceLeft.DocumentType.COURSE
                JsonFavorite.DocumentType.LESSON -> Notification2.NoSpaceLeft.DocumentType.LESSON
                // UNKNOWN has no counterpart in the notification enum and is reported as a lesson.
                JsonFavorite.DocumentType.UNKNOWN -> Notification2.NoSpaceLeft.DocumentType.LESSON
            }
            
            NotificationCenter.post(
                Notification2.NoSpaceLeft(
                    documentId = documentId,
                    documentType = notifDocType
                )
            )
        }
    }
}
