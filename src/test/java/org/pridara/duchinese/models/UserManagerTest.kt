/*
 * Tests UserManager's device lifecycle. register() talks to StandIn's server, and isRegistered is
 * polled until it becomes true. upgradeIfNeeded runs on data stored as an older client would leave
 * it. That test seeds the User shared preferences with version 900, writes a cached READ response
 * file and inserts a deleted study session that is already synced. It then checks that a full sync
 * is flagged, the cache file and the session row are gone, and the version is rewritten.
 */
package org.pridara.duchinese.models

import android.content.ContentValues
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cache.ResponseFileCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun registrationGivesCredentialsThatLaterCallsCarry() {
        StandIn.use()
        val user = UserManager.getInstance(context)
        user.register()
        // Registered only once the server accepted the device call made with the new credentials.
        StandIn.awaitMain { user.isRegistered }
        assertNotNull(user.uuid)
        // The user node built for later requests must contain the token issued at registration.
        assertTrue(user.buildUserNode().toString().contains(user.token))
    }

    @Test
    fun upgradeFromAnOldVersionRunsTheMigrationsAndRecordsTheVersion() {
        val user = StandIn.registeredUser(context)
        val prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE)
        // commit writes synchronously, so upgradeIfNeeded reads lastClientVersion 900 and the
        // level.
        prefs.edit().putString("level", "HSK3").putInt("lastClientVersion", 900).commit()
        val cached = ResponseFileCache.CacheType.READ.getFile(context)!!.apply { writeText("{}") }
        context.contentResolver.insert(StudySession.UriContract.CONTENT_URI, ContentValues().apply {
            put("session_id", "old"); put("document_type", "lesson"); put("document_id", "1")
            // is_deleted 1 with needs_sync 0 marks a deletion already sent to the server; after
            // the upgrade the table must hold no rows at all.
            put("changed_at", 1L); put("studied_at", 1L); put("is_deleted", 1); put("needs_sync", 0)
        })

        user.upgradeIfNeeded()

        assertTrue(user.isNeedsFullSync)
        assertFalse(cached.exists())
        context.contentResolver.query(StudySession.UriContract.CONTENT_URI, null, null, null, null)!!
            .use { assertEquals(0, it.count) }
        // The stored version moves from 900 to 3600.
        assertEquals(3600, prefs.getInt("lastClientVersion", 0))
    }
}
