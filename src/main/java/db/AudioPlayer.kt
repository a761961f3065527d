package db

import android.content.Context
import app.cache.LessonCache

/**
 * Plays one lesson's audio for the reader (MarqueePlayer). Positions and durations are in
 * milliseconds.
 */
interface AudioPlayer {
    fun prepare(context: Context, audioEntry: LessonCache.AudioEntry)
    fun prepareFromBytes(context: Context, audioData: ByteArray)
    fun start()
    fun pause()
    fun release()
    fun seekTo(timeInMillis: Long)
    fun setSpeed(speed: Float)
    fun isPlaying(): Boolean
    fun getCurrentPosition(): Int
    fun getDuration(): Int
}
