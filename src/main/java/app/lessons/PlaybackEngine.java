/*
 * Drives one MediaPlayer that is created on the first load and reused for later tracks after
 * reset. A track loads through load with a DataSourceSetter and prepares asynchronously;
 * onPlayerPrepared then applies the waiting seek and start. The flags loaded, prepared, playing
 * and halted carry the state between the audio-focus hooks (onAudioPlay, onAudioPause,
 * onAudioStop), the player's listeners and the public calls. Each change is published as a
 * PlaybackStateCompat with a fixed action set, the current position and the effective speed.
 */
package app.lessons;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.FileInputStream;
import java.io.InputStream;

import app.cache.LessonCache;
import app.content2.Logger;

/**
 * Plays one track at a time through android.media.MediaPlayer and reports its playback state. A
 * play, seek or speed given while the track is still preparing is applied once it is prepared.
 * Speed 0 halts the sound without leaving the playing state; a later positive speed resumes it.
 */
public class PlaybackEngine extends AudioFocusController {

    /**
     * onTrackEnd gets the position at completion; onPrepared comes before any automatic start.
     */
    public interface PlaybackEngineListener {
        void onTrackEnd(long position);

        void onPrepared();

        void onPlaybackStateChanged(PlaybackStateCompat state);
    }

    /**
     * Advertised in every published state, whatever the current state.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    private final Context context;
    private final PlaybackEngineListener listener;
    private MediaPlayer mediaPlayer;
    /**
     * Set from loading a track until skipToNext, skipToPrevious or stop drops it. The service asks
     * for the same item again when play is pressed while it is still loading.
     */
    private boolean loaded;
    /**
     * True only from onPlayerPrepared until reset; player calls that need a prepared player are
     * guarded by it.
     */
    private boolean prepared;
    /**
     * The wish to play; it can be true before preparing ends, and onPlayerPrepared then starts the
     * player.
     */
    private boolean playing;
    /**
     * True while a zero speed has paused the player but the state still reads as playing.
     */
    private boolean halted;
    /**
     * A seek asked for before preparing; also reported as the position until then.
     */
    private long pendingSeek;
    /**
     * Last positive speed; startPlayer applies it on each start.
     */
    private float speed = 1f;

    public PlaybackEngine(Context context, PlaybackEngineListener listener) {
        super(context);
        // URI sources are opened with the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private MediaPlayer newPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        player.setOnPreparedListener(mp -> onPlayerPrepared());
        // Publishes the new position once a seek lands; seeks before preparing are applied in
        // onPlayerPrepared.
        player.setOnSeekCompleteListener(mp -> {
            if (prepared) {
                publishState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
            }
        });
        // Clears playing but publishes nothing; the listener decides what follows the end.
        player.setOnCompletionListener(mp -> {
            playing = false;
            listener.onTrackEnd(mp.getCurrentPosition());
        });
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener; reset clears loaded so the next load can proceed.
        player.setOnErrorListener((mp, what, extra) -> {
            Logger.recordException(new RuntimeException("PlaybackEngine: MediaPlayer error " + what + "/" + extra));
            reset();
            publishState(PlaybackStateCompat.STATE_ERROR);
            return true;
        });
        return player;
    }

    /**
     * Starts preparing the track; true when onPrepared will follow, false when a track is already
     * loaded (nothing restarts) or it cannot be opened.
     */
    private boolean load(DataSourceSetter setter) {
        if (loaded) {
            return false;
        }
        if (mediaPlayer == null) {
            mediaPlayer = newPlayer();
        }
        try {
            // loaded is set only after the source is accepted; if the setter throws, reset returns
            // the player to idle for reuse.
            setter.set(mediaPlayer);
            loaded = true;
            mediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            Logger.recordException(e);
            reset();
            return false;
        }
    }

    private interface DataSourceSetter {
        void set(MediaPlayer player) throws Exception;
    }

    private void onPlayerPrepared() {
        prepared = true;
        // A seek to 0 is skipped, since a freshly prepared track already starts there.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo((int) pendingSeek);
        }
        pendingSeek = 0;
        // Told before the start below, when getDuration and getCurrentPosition already read the
        // real player.
        listener.onPrepared();
        // A play asked for during preparing starts here; otherwise the ready track is published as
        // paused.
        if (playing && !mediaPlayer.isPlaying()) {
            startPlayer();
        } else if (!playing) {
            publishState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    private void startPlayer() {
        // PlaybackParams exists only from API 23; below that the speed is not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        publishState(PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * MediaPlayer.reset keeps the instance for reuse; speed is not cleared, so the next track
     * plays at the same rate.
     */
    private void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        loaded = false;
        prepared = false;
        playing = false;
        halted = false;
        pendingSeek = 0;
    }

    /**
     * A halted engine publishes speed 0, so a reader projecting position as position plus elapsed
     * time times speed, as AudioController.getPosition does, stands still while the state stays
     * PLAYING.
     */
    private void publishState(int state) {
        listener.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, getCurrentPosition(), halted ? 0f : speed, SystemClock.elapsedRealtime())
                .build());
    }

    @Override
    public boolean playItem(LessonCache.AudioEntry item) {
        // The stream is closed when the try block ends, after setDataSource has taken its
        // descriptor.
        return load(player -> {
            try (InputStream stream = item.openStream()) {
                player.setDataSource(((FileInputStream) stream).getFD());
            }
        });
    }

    @Override
    public boolean playUri(Uri uri) {
        return load(player -> player.setDataSource(context, uri));
    }

    /** Drops the current track before the playlist moves on; the next one is loaded by playItem or playUri. */
    @Override
    public void skipToNext() {
        reset();
    }

    @Override
    public void skipToPrevious() {
        reset();
    }

    @Override
    public void seekTo(long ms) {
        if (!prepared) {
            pendingSeek = ms;
            return;
        }
        // The new position is published once the seek completes.
        mediaPlayer.seekTo((int) ms);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (speed <= 0f) {
            // Halts the sound only; play() or a positive speed brings it back.
            if (prepared && playing && !halted) {
                halted = true;
                mediaPlayer.pause();
                // PLAYING is kept, with speed 0 from publishState, so the session still counts as
                // playing.
                publishState(PlaybackStateCompat.STATE_PLAYING);
            }
            return;
        }
        // Stored even when not playing, for the next start; when playing, a positive speed also
        // ends a halt.
        this.speed = speed;
        if (prepared && playing) {
            halted = false;
            startPlayer();
        }
    }

    @Override
    public long getCurrentPosition() {
        // Before preparing, the wanted seek position is shown instead of the player's.
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeek;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0L;
    }

    /**
     * Before preparing, nothing is published; onPlayerPrepared starts the player and publishes
     * PLAYING.
     */
    @Override
    protected void onAudioPlay() {
        playing = true;
        halted = false;
        if (prepared) {
            startPlayer();
        }
    }

    @Override
    protected void onAudioPause() {
        playing = false;
        halted = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        publishState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    protected void onAudioStop() {
        reset();
        publishState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void setVolume(float volume) {
        // Does nothing before the first load creates the player.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * A later load builds a fresh player, since mediaPlayer is null after release.
     */
    public void release() {
        reset();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
