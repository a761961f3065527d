/*
 * Wraps an abstract audio player with system audio focus handling and pausing when audio output
 * becomes noisy, so subclasses only supply the player operations. The final play, pause and stop
 * methods bracket the subclass hooks. play requests focus, and only when it is granted registers
 * the noisy receiver and calls onAudioPlay. pause and stop unregister that receiver and release
 * focus before calling their hooks. The inner focus listener shares the resumeOnFocusGain flag
 * with pause, which decides whether a pause keeps focus so that a later gain can resume playback.
 */
package app.lessons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import app.cache.LessonCache;

public abstract class AudioFocusController {
    private final Context appContext;
    private final AudioManager audioManager;
    private final FocusChangeListener focusListener;

    public AudioFocusController(Context context) {
        // The application context keeps the receiver registration and the system service from
        // holding on to a shorter-lived caller context.
        appContext = context.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new FocusChangeListener();
    }

    private final static IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Guards against registering twice or unregistering a receiver that is not registered; the
     * latter throws IllegalArgumentException.
     */
    private boolean registered = false;

    private void registerNoisyReceiver() {
        if (!registered) {
            appContext.registerReceiver(noisyReceiver, noisyFilter);
            registered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (registered) {
            appContext.unregisterReceiver(noisyReceiver);
            registered = false;
        }
    }

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only pauses when something is playing, so a noisy broadcast while paused or stopped
            // does nothing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                pause();
            }
        }
    };

    public abstract boolean playItem(LessonCache.AudioEntry item);
    public abstract boolean playUri(Uri uri);
    public abstract void skipToNext();
    public abstract void skipToPrevious();
    public abstract void seekTo(long ms);
    public abstract boolean isPlaying();
    public abstract void setPlaybackSpeed(float speed);
    public abstract long getCurrentPosition();

    protected abstract void onAudioPlay();
    protected abstract void onAudioPause();
    protected abstract void onAudioStop();
    public abstract void setVolume(float volume);

    /**
     * Set only on a transient loss while playing, and cleared on every gain and on permanent loss.
     */
    private boolean resumeOnFocusGain = false;

    private final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioFocusRequest audioFocusRequest;

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // A gain after a transient pause restarts through play(), which requests focus
                    // again. Otherwise, if audio is still playing, the volume returns from the 0.2
                    // duck level.
                    if (resumeOnFocusGain && !isPlaying()) {
                        play();
                    } else if (isPlaying()) {
                        // Restore full volume after ducking.
                        setVolume(1.0f);
                    }
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lower the volume while keeping the session playing.
                    setVolume(0.2f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        // Pause our player
                        resumeOnFocusGain = true; // flag that we should resume playback when we gain audio focus
                        // The flag is set before pause() so that pause skips abandoning focus and
                        // the listener can still receive the later gain.
                        AudioFocusController.this.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss releases focus and clears the resume flag, so no later gain
                    // restarts playback before stop runs.
                    audioManager.abandonAudioFocus(this);
                    resumeOnFocusGain = false;
                    AudioFocusController.this.stop();
                    break;
            }
        }

        /**
         * On API 26+ it builds a speech-typed request and keeps it so abandonFocus can release
         * that same request. Only AUDIOFOCUS_REQUEST_GRANTED returns true; any other result counts
         * as refused.
         */
        private boolean requestFocus() {
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(this)
                        .build();
                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        private void abandonFocus() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The null check makes repeated abandon calls a no-op once the stored request has
                // been released.
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }
    }

    public final void pause() {
        // Keeps focus while paused for a transient loss so the later gain can resume playback.
        if (!resumeOnFocusGain) {
            focusListener.abandonFocus();
        }
        unregisterNoisyReceiver();
        onAudioPause();
    }

    public final void stop() {
        focusListener.abandonFocus();
        unregisterNoisyReceiver();
        onAudioStop();
    }

    public final void play() {
        // If focus is refused, neither the receiver nor onAudioPlay is touched.
        if (focusListener.requestFocus()) {
            registerNoisyReceiver();
            onAudioPlay();
        }
    }
}
