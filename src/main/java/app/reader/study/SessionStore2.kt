/*
 * Storage contract for StudySession objects: save, delete by id, list all, reset, and a Flow of
 * Unit events.
 */
package app.reader.study

import kotlinx.coroutines.flow.Flow
import org.pridara.duchinese.models.StudySession

interface SessionStore2 {
    fun observeSessions(): Flow<Unit>

    fun saveSession(studySession: StudySession)

    fun deleteSession(sessionId: String)

    fun getAllSessions(): List<StudySession>

    fun reset()
}
