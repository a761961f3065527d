/*
 * Each prepare call releases the previous player, writes the audio to a single cache file named
 * marquee_audio, and builds a fresh MediaPlayer that prepares from that file synchronously. The
 * chosen speed is kept in a field that release does not reset, so it carries across pauses and new
 * audio and is applied when playback starts. Each control checks for a player first, so calls made
 * before prepare or after a failure do nothing, and queries return false or 0.
 */
package db

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import app.cache.LessonCache
import app.content2.Logger2
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * An AudioPlayer over the platform's MediaPlayer. The audio is copied into one file in the cache
 * directory, which MediaPlayer reads; a player that failed to prepare stays silent and reports 0.
 */
class MediaAudioPlayer : AudioPlayer {
    private var player: MediaPlayer? = null
    private var speed = 1f

    override fun prepare(context: Context, audioEntry: LessonCache.AudioEntry) {
        // A null stream returns before prepareFromStream runs, so any previous player is left as
        // it was.
        val stream = audioEntry.openStream() ?: return
        stream.use { prepareFromStream(context, it) }
    }

    override fun prepareFromBytes(context: Context, audioData: ByteArray) {
        prepareFromStream(context, audioData.inputStream())
    }

    private fun prepareFromStream(context: Context, stream: InputStream) {
        release()
        // Every lesson reuses the same file, so new audio overwrites the file the previous player
        // was reading; that is why release runs first.
        val file = File(context.cacheDir, "marquee_audio")
        try {
            file.outputStream().use { stream.copyTo(it) }
            player = MediaPlayer().apply {
                // The inner catch releases the half-built player before rethrowing, so the outer
                // catch can log the error and leave player null without holding a native player
                // open.
                try {
                    setDataSource(file.path)
                    prepare()
                } catch (e: IOException) {
                    release()
                    throw e
                }
            }
        } catch (e: IOException) {
            Logger2.logException(e)
            player = null
        }
    }

    override fun start() {
        val player = player ?: return
        player.start()
        // A speed of 1 sets no playback params and leaves the player at its default rate.
        applySpeed(player)
    }

    override fun pause() {
        player?.pause()
    }

    override fun release() {
        player?.release()
        player = null
    }

    override fun seekTo(timeInMillis: Long) {
        player?.seekTo(timeInMillis.toInt())
    }

    /**
     * Kept until playback runs: MediaPlayer starts playing when it is given a speed while paused.
     */
    override fun setSpeed(speed: Float) {
        this.speed = speed
        val player = player ?: return
        // While paused, only the field changes; the next start applies the speed through
        // applySpeed.
        if (player.isPlaying) player.playbackParams = PlaybackParams().setSpeed(speed)
    }

    private fun applySpeed(player: MediaPlayer) {
        if (speed != 1f) player.playbackParams = PlaybackParams().setSpeed(speed)
    }

    override fun isPlaying(): Boolean = player?.isPlaying ?: false

    override fun getCurrentPosition(): Int = player?.currentPosition ?: 0

    override fun getDuration(): Int = player?.duration ?: 0
}
