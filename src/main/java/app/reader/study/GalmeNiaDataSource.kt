package app.reader.study

import org.pridara.duchinese.models.GalmeNiaItem
import kotlinx.coroutines.flow.Flow

/**
 * Interface for data source that provides continue study items
 */
interface GalmeNiaDataSource {
    /**
     * Get continue study items
     */
    fun getGalmeNiaItems(): List<GalmeNiaItem>
    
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
