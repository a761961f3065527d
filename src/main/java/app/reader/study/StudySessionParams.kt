/*
 * Puts the unsynced study sessions, exported by StudySessionSync as a JSON array, into the sync
 * request under study_sessions.
 */
package app.reader.study

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Adds study session data to sync parameters.
 */
object StudySessionParams {
    fun addStudySessions(context: Context, params: ObjectNode) {
        val sessionsArray = StudySessionSync.exportStudySessions(context)
        params.set<JsonNode>("study_sessions", sessionsArray)
    }
}
