package org.pridara.duchinese.models

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cache.WordRepository
import db.MarqueeDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun savedWords(): List<String> =
        context.contentResolver.query(CoreWord.WordColumns.CONTENT_URI, arrayOf("simplified_hanzi"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun syncAndWait() {
        var done = false
        SyncManager.getInstance(context).sync { done = true }
        StandIn.awaitMain { done }
    }

    @Test
    fun savedWordReachesServerAndComesBackOnAnotherSignIn() {
        StandIn.use()
        val user = UserManager.getInstance(context)
        user.register()
        StandIn.awaitMain { user.isRegistered }
        var result: String? = null
        user.signUp("sync@example.com", "secret1", false, object : AccountService.SignUpCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?, emailError: String?, passwordError: String?) { result = "error" }
        })
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)

        val document = MarqueeDocument.parse(File("stubs/server/data/lessons/101.crd.json").readText(), false)!!
        // The reader sets these from the lesson it opened, not from the CRD.
        document.identifier = "101"
        document.title = "Hello"
        document.level = "newbie"
        assertTrue(WordRepository.getInstance(context).insertWord(0, document))
        syncAndWait()

        // Signing out clears the local user data, as on a fresh device.
        val auth = object : AccountService.AuthCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?) { result = error }
        }
        result = null
        user.signOut(auth)
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)
        assertEquals(emptyList<String>(), savedWords())

        result = null
        user.login("sync@example.com", "secret1", auth)
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)
        syncAndWait()
        assertEquals(listOf("你好"), savedWords())
    }
}
