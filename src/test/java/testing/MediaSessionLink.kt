/*
 * Joins Robolectric's MediaSession and MediaController shadows through state held in one object.
 * Session records the callback and handler given to setCallback, and pushes each setMetadata to
 * every controller made so far. Controller adds each new controller to the list and gives it the
 * last published metadata at once, so a controller created after the session published still sees
 * it. Transport turns each transport control into a call on the recorded callback, posted to its
 * handler or to the main looper.
 */
package testing

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadow.api.Shadow

/**
 * Stands in for the system's media session service, which Robolectric leaves out: its sessions
 * and controllers are not joined. With these shadows (@Config(shadows = [...])) a controller's
 * commands reach the session's callback, and the metadata the session publishes reaches its
 * controllers. One session at a time.
 */
object MediaSessionLink {
    val shadows = arrayOf(Session::class, Controller::class, Transport::class)
    /**
     * These fields live in the object, so they are shared by every shadow instance and outlast any
     * single session.
     */
    private var callback: MediaSession.Callback? = null
    private var handler: Handler? = null
    private var published: MediaMetadata? = null
    private val controllers = mutableListOf<MediaController>()

    private fun send(command: MediaSession.Callback.() -> Unit) {
        // With no callback recorded, the command is dropped.
        val cb = callback ?: return
        (handler ?: Handler(Looper.getMainLooper())).post { cb.command() }
    }

    @Implements(MediaSession::class)
    class Session : ShadowMediaSession() {
        @Implementation
        fun setCallback(cb: MediaSession.Callback?, h: Handler?) {
            // A later setCallback replaces the earlier one; only one session is tracked at a time.
            callback = cb
            handler = h
        }

        @Implementation
        fun setMetadata(m: MediaMetadata?) {
            // Stored before the push, so controllers created later still receive it in their
            // constructor.
            published = m
            controllers.forEach { Shadow.extract<ShadowMediaController>(it).executeOnMetadataChanged(m) }
        }
    }

    @Implements(MediaController::class)
    class Controller : ShadowMediaController() {
        @RealObject
        private lateinit var controller: MediaController

        @Implementation
        override fun __constructor__(context: Context, token: MediaSession.Token) {
            super.__constructor__(context, token)
            // @RealObject is the MediaController being constructed. It joins the list only after
            // the real constructor has run.
            controllers += controller
            // The shadow's own setMetadata gives a late controller the last published metadata, or
            // null if none has been published.
            setMetadata(published)
        }
    }

    @Implements(MediaController.TransportControls::class)
    class Transport {
        @Implementation fun play() = send { onPlay() }
        @Implementation fun pause() = send { onPause() }
        @Implementation fun stop() = send { onStop() }
        @Implementation fun seekTo(position: Long) = send { onSeekTo(position) }
        @Implementation fun skipToNext() = send { onSkipToNext() }
        @Implementation fun skipToPrevious() = send { onSkipToPrevious() }
        /**
         * Null args become an empty Bundle before they reach onCustomAction.
         */
        @Implementation fun sendCustomAction(action: String, args: Bundle?) = send { onCustomAction(action, args ?: Bundle()) }
    }
}
