package app.reader.study

import org.pridara.duchinese.models.ContinueStudyingItem
import kotlinx.coroutines.flow.Flow

/**
 * Interface for data source that provides continue study items
 */
interface ContinueStudyingDataSource {
    /**
     * Get continue study items
     */
    fun getContinueStudyingItems(): List<ContinueStudyingItem>
    
    /**
     * Remove a session from the data source
     * @param sessionId ID of the session to remove
     */
    fun removeSession(sessionId: String)
    
    /**
     * Refresh the data source
     */
    fun refresh()
    
    /**
     * Get a stream of session change events
     */
    fun getSessionEvents(): Flow<Unit>
}
