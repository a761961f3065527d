/*
 * Every call below reaches PlaybackService through one MediaControllerCompat, which exists only
 * between onConnected and release. Session metadata and playback state are passed on to a single
 * AudioControllerCallback, and the controller's callbacks are delivered on the main-thread
 * handler. The position reported to the UI is projected forward from the session's last state, and
 * a ticker on the same handler pushes it every 250 ms between resume and suspend. The remembered
 * speed is sent again on each connection, and release undoes the setup in reverse.
 */
package app.lessons;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.pridara.duchinese.services.PlaybackService;
import org.pridara.duchinese.services.media.PlaybackSpeed;

import app.content2.Logger;

/**
 * The player's link to PlaybackService: connects to it as a media browser, handing it the start
 * index of the playlist, and drives it through the media session's transport controls. Calls made
 * before the connection is up do nothing, except the speed, which is sent once connected.
 */
public class AudioController {
    /**
     * The ticker's period: four position updates a second.
     */
    private static final long POSITION_INTERVAL_MS = 250;

    /**
     * Controller callbacks are registered with the main-looper handler, and the ticker runs there
     * too, so these methods are called on the main thread; onReady comes once per connection,
     * after the first metadata and state.
     */
    public interface AudioControllerCallback {
        void onReady();

        void onPositionChanged(long position);

        void onPlayingChanged(boolean isPlaying);

        void onMetadataChanged(MediaMetadataCompat metadata);

        void onPlaybackStateChanged(int state);
    }

    private final Context context;
    private final MediaBrowserCompat browser;
    /**
     * Shared by positionTicker and controllerCallback, which keeps all callback traffic on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before onConnected and after release; each transport method checks it and otherwise
     * does nothing.
     */
    private MediaControllerCompat controller;
    /**
     * Read at connection time: a callback set only after onConnected misses the first metadata,
     * state and onReady, and gets only later changes.
     */
    private AudioControllerCallback callback;
    /**
     * Kept so a speed chosen before connecting, or while disconnected, can be sent in onConnected.
     */
    private float currentSpeed = PlaybackSpeed.NORMAL.getSpeed();

    /**
     * Reposts itself unconditionally, so it keeps running, even with no callback, until suspend or
     * release removes it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onPositionChanged(getPosition());
            }
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    /**
     * connectionCallback is declared below, but Java runs all field initializers before the
     * constructor body, so it is already set when it is passed here.
     */
    public AudioController(Context context, int index, int chapterIndex) {
        this.context = context;
        Bundle rootHints = new Bundle();
        rootHints.putInt("EXTRA_INDEX", index);
        rootHints.putInt("EXTRA_CHAPTER_INDEX", chapterIndex);
        browser = new MediaBrowserCompat(context, new ComponentName(context, PlaybackService.class),
                connectionCallback, rootHints);
        browser.connect();
    }

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The session token can be read only once the browser is connected.
            controller = new MediaControllerCompat(context, browser.getSessionToken());
            controller.registerCallback(controllerCallback, handler);
            // Sent before the callback check so the speed reaches the service even when nobody
            // listens yet.
            sendSpeed(currentSpeed);
            if (callback == null) {
                return;
            }
            if (controller.getMetadata() != null) {
                callback.onMetadataChanged(controller.getMetadata());
            }
            if (controller.getPlaybackState() != null) {
                callback.onPlaybackStateChanged(controller.getPlaybackState().getState());
            }
            // Called last so the callback already has the metadata and state when it is told it is
            // ready.
            callback.onReady();
        }

        @Override
        public void onConnectionFailed() {
            // The controller stays null, so every later call stays a no-op.
            Logger.logDebug("AudioController: connection to PlaybackService failed");
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata or state from the session is dropped rather than forwarded.
            if (callback != null && metadata != null) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (callback != null && state != null) {
                callback.onPlaybackStateChanged(state.getState());
            }
        }
    };

    public void setCallback(AudioControllerCallback callback) {
        this.callback = callback;
    }

    /** The track's length from the session's metadata; 0 while none is loaded. */
    public long getDuration() {
        MediaMetadataCompat metadata = controller != null ? controller.getMetadata() : null;
        return metadata != null ? metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0L;
    }

    /** The last reported position, moved on by the time since while playing. */
    public long getPosition() {
        PlaybackStateCompat state = controller != null ? controller.getPlaybackState() : null;
        if (state == null) {
            return 0L;
        }
        // Example: the state says 10 000 ms, stamped 400 ms ago, at speed 1.5, so 10 000 + 400 ×
        // 1.5 = 10 600 ms. It is capped at the duration when one is known; a duration of 0 means
        // unknown and leaves it uncapped.
        long position = state.getPosition();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
            long duration = getDuration();
            if (duration > 0) {
                position = Math.min(position, duration);
            }
        }
        return position;
    }

    /**
     * Reads the session's state, not a local flag, so it is false until connected.
     */
    public boolean isPlaying() {
        PlaybackStateCompat state = controller != null ? controller.getPlaybackState() : null;
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    public void seekTo(long position) {
        if (controller != null) {
            controller.getTransportControls().seekTo(position);
        }
    }

    public void play() {
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    public void pause() {
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    /**
     * Same as play; stopPlayback likewise only pauses.
     */
    public void startPlayback() {
        play();
    }

    public void stopPlayback() {
        pause();
    }

    /**
     * Sends the stop transport action, unlike stopPlayback, which pauses.
     */
    public void stop() {
        if (controller != null) {
            controller.getTransportControls().stop();
        }
    }

    public boolean supportsSpeed() {
        // MediaPlayer takes a playback speed from API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Stored even when disconnected; onConnected sends it then.
     */
    public void setSpeed(float speed) {
        currentSpeed = speed;
        sendSpeed(speed);
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Speed has no transport control of its own, so it goes as a custom action, with the value
     * under EXTRA_SPEED.
     */
    private void sendSpeed(float speed) {
        if (controller != null) {
            Bundle extras = new Bundle();
            extras.putFloat("EXTRA_SPEED", speed);
            controller.getTransportControls().sendCustomAction("SET_PLAYBACK_SPEED", extras);
        }
    }

    /** Reloads the current item and puts back the given position, speed and play state. */
    public void restore(boolean playing, long position, PlaybackSpeed speed) {
        // The speed is remembered even when disconnected, but the restart request itself is
        // dropped in that case.
        currentSpeed = speed.getSpeed();
        if (controller != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("EXTRA_IS_PLAYING", playing);
            extras.putLong("EXTRA_START_POSITION", position);
            extras.putFloat("EXTRA_PLAYBACK_SPEED", currentSpeed);
            controller.getTransportControls().sendCustomAction("RESTART_AUDIO_ACTION", extras);
        }
    }

    /** Starts reporting the position to the callback. */
    public void resume() {
        // Removing first means a repeated resume never runs two ticker chains; post gives the
        // first tick at once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    /** Stops reporting the position. */
    public void suspend() {
        handler.removeCallbacks(positionTicker);
    }

    /** Disconnects from the service; playback goes on there. */
    public void release() {
        // The ticker stops first and the controller callback is unregistered before the controller
        // is dropped, so no event comes in after release; the callback is cleared last.
        suspend();
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }
        browser.disconnect();
        callback = null;
    }
}
