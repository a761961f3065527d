/*
 * Runs lesson audio playback as a media browser service and exposes it through a
 * MediaSessionCompat that system and in-app controllers drive. A connecting client passes
 * isCallerAllowed and loadSection, and may position the LessonNavigator through root hints. Each
 * item start publishes a buffering state and resolves the item on a new thread through
 * PlaybackPreparer. That path plays a cached AudioEntry, downloads the audio with retries, or
 * plays a Uri, and each result is posted back to the main looper. The shared flags ready,
 * pendingPlay, pendingAction and playbackSpeed link these async steps to the session callbacks,
 * and AppPreferences' repeat mode chooses what follows a finished track.
 */
package org.pridara.duchinese.services;

import androidx.media.MediaBrowserServiceCompat;

import kotlin.Unit;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.services.media.PlaybackSpeed;
import org.pridara.duchinese.services.storage.SessionStore;

import app.cache.LessonCache;
import app.cache.PendingTasks;
import app.content2.Logger;
import app.content2.MainThreadScheduler;
import app.lessons.AudioFocusController;
import app.lessons.LessonNavigator;
import app.lessons.MediaNotificationReceiver;
import app.lessons.PlaybackEngine;
import app.lessons.RepeatMode;
import app.net.DownloadTask;

public class PlaybackService extends MediaBrowserServiceCompat {

    /**
     * Filled lazily by loadSection and reused while both stay non-null.
     */
    private Content.ListableSection section;
    private LessonNavigator playlist;

    private MediaSessionCompat mediaSession;
    private PlaybackEngine player;
    private MediaNotificationReceiver notifier;
    private MediaPlayer mediaPlayer;
    private Context appContext;

    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

    /**
     * The speed the user chose; 0f is pushed to the engine only to silence it, and this value is
     * reapplied afterwards.
     */
    private float playbackSpeed = PlaybackSpeed.NORMAL.getSpeed();
    /**
     * True once the current item's audio has been handed to the engine; play() starts the engine
     * only when it is set and otherwise loads the item first.
     */
    private boolean ready;
    /**
     * The user's wish to be playing, set by play requests and cleared by pause or stop, so
     * callbacks that finish after loading know whether to start sound.
     */
    private boolean pendingPlay;
    /**
     * Only the first onGetRoot that carries root hints repositions the playlist; later connections
     * just republish metadata.
     */
    private boolean firstOpen = true;

    interface PendingAction { void run(); }
    /**
     * Set by startItem, then run and cleared by PlayerListener.onPrepared once the engine has the
     * item ready.
     */
    private PendingAction pendingAction;

    private interface CompletionListener { void onComplete(); }

    /**
     * Shorthand for metadata that is not flagged as coming from the notification.
     */
    private MediaMetadataCompat buildMetadata(LessonNavigator.LessonItem item, boolean updatePlayTime) {
        return buildMetadataInternal(item, updatePlayTime, false);
    }

    private MediaMetadataCompat buildMetadataInternal(LessonNavigator.LessonItem lessonItem,
                                                     boolean updatePlayTime, boolean comingFromNotification) {
        // DURATION carries the loaded track's length when updatePlayTime is set and 0
        // otherwise. For example, story items are published with 0 before they load.
        if (updatePlayTime) {
            long duration = player.getDuration();
            metadataBuilder.putLong("android.media.metadata.DURATION", duration);
        } else {
            metadataBuilder.putLong("android.media.metadata.DURATION", 0L);
        }
        String collectionId = lessonItem.getCollectionId();
        String identifier = lessonItem.getIdentifier();
        String artUri = lessonItem.getLargeImageUrl();
        // Falls back to the medium image when the item has no large one.
        if (artUri == null) artUri = lessonItem.getMediumImageUrl();

        // Besides the standard keys, custom ITEM_ keys carry the lesson data clients need, and
        // booleans travel as 1 or 0 longs.
        metadataBuilder.putString("android.media.metadata.ART_URI", artUri)
                .putString("android.media.metadata.TITLE", lessonItem.getDisplayTitle())
                .putLong("android.media.metadata.TRACK_NUMBER", lessonItem.getIndex())
                .putText("android.media.metadata.ALBUM", section.getSectionName())
                .putString("android.media.metadata.ARTIST", getString(R.string.media_artist))
                .putString("ITEM_COURSE_ID", collectionId)
                .putString("ITEM_LESSON_ID", identifier)
                .putString("ITEM_TITLE", lessonItem.getLessonTitle())
                .putText("ITEM_LEVEL", lessonItem.getLevels())
                .putString("ITEM_LOCAL_IMAGE_PATH", lessonItem.getLocalImagePath())
                .putText("android.media.metadata.DISPLAY_SUBTITLE", lessonItem.getLevels())
                .putString("ITEM_AUDIO_URL", lessonItem.getAudioUrl())
                .putString("ITEM_AUDIO_FINGERPRINT", lessonItem.getAudioFingerprint())
                .putString("ITEM_CRD_URL", lessonItem.getCrdUrl())
                .putString("ITEM_CRD_FINGERPRINT", lessonItem.getCrdFingerprint())
                .putLong("ITEM_IS_STORY", lessonItem.isStory() ? 1L : 0L)
                .putLong("PLAYLIST_INDEX", playlist.getCollectionIndex())
                .putLong("COMING_FROM_NOTIFICATION", comingFromNotification ? 1L : 0L);

        // The builder is a shared field, but every key is written on each call, so no value
        // carries over from an earlier item.
        return metadataBuilder.build();
    }

    // Only this app itself or the system (uid 1000) may connect
    private Boolean isCallerAllowed(Context context, String clientPackageName, int clientUid) {
        // Without a context the caller is refused.
        if (context == null) {
            return Boolean.FALSE;
        }
        return context.getPackageName().equals(clientPackageName)
                && (clientUid == android.os.Process.myUid() || clientUid == android.os.Process.SYSTEM_UID);
    }

    /**
     * Returns false, and logs, when the session store holds no section, which makes onGetRoot
     * refuse the connection.
     */
    private boolean loadSection() {
        if (section == null || playlist == null) {
            section = (Content.ListableSection) SessionStore.getInstance(this).load(SessionStore.Entry.Section);
            if (section == null) {
                Logger.recordException(new RuntimeException("PlaybackService: Unable to load data"));
                return false;
            }
            playlist = new LessonNavigator(this, section.getItems());
        }
        return true;
    }

    private void playSoundThen(CompletionListener listener) {
        // When there is no sound, no listener, or the sound is already playing, nothing happens
        // and the listener is never called, so no resume follows.
        if (mediaPlayer == null || listener == null || mediaPlayer.isPlaying()) return;
        // The completion listener is replaced on each call, so only the latest request resumes
        // playback.
        mediaPlayer.setOnCompletionListener(mp -> listener.onComplete());

        Handler handler = new Handler(Looper.getMainLooper());
        // Starts the sound half a second later, on the main looper.
        handler.postDelayed(() -> startMediaPlayer(), 500L);
    }

    private void startMediaPlayer() {
        if (mediaPlayer == null) return;
        mediaPlayer.start();
    }

    private void skipToNext() {
        // Speed 0 silences the finished track before the navigator moves on and rewinds.
        player.setPlaybackSpeed(0f);
        playlist.next();
        player.seekTo(0L);
        LessonNavigator.LessonItem next = playlist.getItem();
        // Play the transition sound first, then resume if playback is still wanted
        startItem(next, () -> resumeAfterSound());
    }

    private void startItem(LessonNavigator.LessonItem item, PendingAction onReady) {
        // Clearing ready makes a play request during loading go through startItem instead of the
        // engine.
        ready = false;
        pendingAction = onReady;

        // Report buffering while the item is being loaded
        PlaybackStateCompat.Builder bufferingStateBuilder = new PlaybackStateCompat.Builder();
        bufferingStateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, 0L, playbackSpeed,
                SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(bufferingStateBuilder.build());

        // Story items get their metadata now, with DURATION 0, instead of waiting for the load.
        if (item.isStory()) {
            mediaSession.setMetadata(buildMetadata(item, false));
        }
        player.skipToNext();
        // Resolve the item off the main thread
        new Thread(() -> prepareItem(item, onReady)).start();
    }

    /**
     * Runs on the worker thread; PlaybackPreparer receives the resolved audio and hands it back to
     * the main looper.
     */
    private void prepareItem(LessonNavigator.LessonItem item, PendingAction onReady) {
        item.resolve(new PlaybackPreparer(this, item, onReady));
    }

    private void resumeAfterSound() {
        playSoundThen(this::resumeIfPending);
    }

    private void resumeIfPending() {
        // Only start playing if user hasn't paused in the meantime
        if (pendingPlay) {
            play();
        }
    }

    /**
     * Downloads the item's audio through PendingTasks; retries counts earlier attempts and starts
     * at 0 from PlaybackPreparer.
     */
    private void loadAudio(String audioUrl, LessonCache.AudioEntry localAudioEntry,
                          LessonNavigator.LessonItem playbackItem, int retries) {
        // A cancelled item or a missing URL is logged and ends the load with no retry.
        if (playbackItem.isCancelled() || audioUrl == null) {
            Logger.recordException(new RuntimeException("Playback item cancelled: " +
                    playbackItem.isCancelled() + " or audioUrl: " + audioUrl));
            return;
        }
        PendingTasks.load(audioUrl, localAudioEntry, new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onDownloaded(LessonCache.AudioEntry audioEntry) {
                new Handler(appContext.getMainLooper()).post(() -> {
                    // The item may have been cancelled while the download ran, so it is checked
                    // again on the main thread.
                    if (!playbackItem.isCancelled()) {
                        onLessonReady(audioEntry);
                    }
                });
            }

            @Override
            public void onFinished(boolean cancelled) {
                if (!cancelled && !playbackItem.isCancelled()) {
                    // An unfinished download that was not cancelled hands the current count to the
                    // scheduler, whose callback reloads with the count it receives plus one.
                    MainThreadScheduler.scheduleRetry(retries, (retryCount) -> {
                        loadAudio(audioUrl, localAudioEntry, playbackItem, retryCount + 1);
                        return Unit.INSTANCE;
                    });
                }
            }
        });
    }

    /**
     * A null entry or a released player leaves ready false; otherwise both branches mark the item
     * ready.
     */
    private void onLessonReady(LessonCache.AudioEntry audioEntry) {
        if (audioEntry == null || player == null) return;
        if (player.playItem(audioEntry)) {
            ready = true;
        } else {
            // When playItem returns false, the current item's metadata is published with its
            // duration.
            mediaSession.setMetadata(buildMetadata(playlist.getItem(), true));
            ready = true;
        }
    }

    /**
     * When the item is already loaded this plays at the chosen speed; otherwise it loads the
     * current item with resumeAction, which calls play() again only if pendingPlay is still set.
     */
    private void play() {
        if (player == null) return;
        if (ready) {
            player.play();
            player.setPlaybackSpeed(playbackSpeed);
            pendingPlay = true;
            return;
        }
        startItem(playlist.getItem(), resumeAction);
    }

    /**
     * Created once with the service and reused for every load started by play().
     */
    private final PendingAction resumeAction = new PendingAction() {
        @Override
        public void run() {
            if (pendingPlay) {
                play();
            }
        }
    };

    /**
     * Zeroes speed and position before the pause/play cycle. The stored playbackSpeed is
     * reapplied once playback restarts.
     */
    private void restartCurrent() {
        player.setPlaybackSpeed(0f);
        player.seekTo(0L);
        player.pause();
        player.play();
        player.setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Hints read as EXTRA_INDEX for the collection and EXTRA_CHAPTER_INDEX for the lesson, with -1
     * meaning absent; returning null refuses the connection.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (isCallerAllowed(this, clientPackageName, clientUid)) {
            if (!loadSection()) return null;
            // A client connecting is a chance to start the notification again.
            if (notifier != null) notifier.retryStartNotification();

            if (rootHints != null) {
                int playlistIndex = rootHints.getInt("EXTRA_INDEX", -1);
                int lessonIndex = rootHints.getInt("EXTRA_CHAPTER_INDEX", -1);
                Logger.logDebug("onGetRoot called with rootHints: " +
                        "(startIndex: " + playlistIndex + ", chapterIndex: " + lessonIndex +
                        ", firstOpen: " + (firstOpen ? "true" : "false") + ")");
                // For example, a first connection with only EXTRA_INDEX = 2 selects collection 2
                // and lesson 0 and loads that item without playing it, because onReady is null.
                if (firstOpen) {
                    firstOpen = false;
                    if (playlistIndex != -1) {
                        playlist.setCollectionIndex(playlistIndex);
                    } else {
                        playlist.setCollectionIndex(0);
                    }
                    if (lessonIndex != -1) {
                        playlist.setLessonIndex(lessonIndex);
                    } else {
                        playlist.setLessonIndex(0);
                    }
                    LessonNavigator.LessonItem next = playlist.getItem();
                    // Without EXTRA_INDEX the navigator is set to the start but no item is loaded.
                    if (playlistIndex != -1) {
                        startItem(next, null);
                    }
                } else {
                    if (playlistIndex != -1) {
                        // Later connections leave the position alone and only republish the
                        // current item, marked as coming from the notification.
                        mediaSession.setMetadata(buildMetadataInternal(playlist.getItem(), true, true));
                    }
                }
            } else {
                // firstOpen stays true here, so a later connection with hints can still position
                // the playlist.
                Logger.logDebug("onGetRoot called without rootHints");
            }
            return new BrowserRoot("media_root_id", null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable children are offered; clients only use the session.
        result.sendResult(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        mediaSession = new MediaSessionCompat(this, "PlaybackService");
        // The initial state advertises only play and play/pause.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
                  PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY);
        mediaSession.setPlaybackState(stateBuilder.build());

        mediaSession.setCallback(new MediaSessionCallback());
        setSessionToken(mediaSession.getSessionToken());

        // PlayerListener feeds engine events back into this service's shared state.
        player = new PlaybackEngine(this, new PlayerListener());
        notifier = new MediaNotificationReceiver(this);
        // MediaPlayer.create returns null when the sound cannot be created. playSoundThen
        // and startMediaPlayer check for that.
        mediaPlayer = MediaPlayer.create(this, R.raw.welcome_sound);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaSession != null) {
            // Empty state and metadata are published before release so connected controllers see
            // nothing playing.
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().build());
            mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            // Fields are nulled so the player == null and mediaPlayer == null guards in late
            // callbacks return early.
            player = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Closing the app's task stops the service and releases the engine.
        stopSelf();
        player.release();
    }

    /**
     * Static flag set by onPlay and cleared by onStop.
     */
    public static boolean sSessionActive = false;

    /**
     * Receives the engine's events on behalf of the service.
     */
    public class PlayerListener implements PlaybackEngine.PlaybackEngineListener {

        @Override
        public void onTrackEnd(long position) {
            onTrackCompleted(position);
        }

        @Override
        public void onPrepared() {
            // Metadata now carries the prepared track's duration.
            MediaMetadataCompat metadata = buildMetadata(playlist.getItem(), true);
            if (mediaSession != null) {
                mediaSession.setMetadata(metadata);
            }
            // The action runs at most once per onPrepared, since the field is cleared right after.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mediaSession.setPlaybackState(state);
            // Paused and playing keep the notification up, stopped removes it, and other states
            // leave it unchanged.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_PLAYING:
                    notifier.startNotification();
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    notifier.stopNotification();
                    break;
            }
        }
    }

    /**
     * Reads the repeat mode on every completion, so a changed preference applies from the next
     * track end.
     */
    private void onTrackCompleted(long position) {
        RepeatMode repeatMode = AppPreferences.getRepeatMode(this);
        switch (repeatMode) {
            case REPEAT_MODE_NONE:
                // With no repeat, the last item stops rewound to the start instead of advancing.
                if (playlist.isLast()) {
                    player.pause();
                    player.seekTo(0L);
                } else {
                    skipToNext();
                }
                break;
            case REPEAT_MODE_ALL:
                skipToNext();
                break;
            case REPEAT_MODE_ONE:
                // Repeat-one restarts only when the reported position is above 0; a position of 0
                // is ignored.
                if (position > 0) restartCurrent();
                break;
        }
    }

    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        // Play
        @Override
        public void onPlay() {
            super.onPlay();
            // pendingPlay is set before play() so a load started there resumes once the item is
            // ready.
            pendingPlay = true;
            play();
            sSessionActive = true;
        }

        // Pause
        @Override
        public void onPause() {
            super.onPause();
            player.pause();
            // Clearing pendingPlay stops pending resume actions from starting sound after a load.
            pendingPlay = false;
        }

        // Stop
        @Override
        public void onStop() {
            super.onStop();
            player.stop();
            pendingPlay = false;
            sSessionActive = false;
        }

        // Skip to next item
        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            // Unlike the track-end path, a user skip plays no transition sound and does not zero
            // speed or position first.
            playlist.next();
            LessonNavigator.LessonItem next = playlist.getItem();
            startItem(next, this::resumeWithSpeed);
        }

        // Seek
        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);
            player.seekTo(position);
        }

        // Skip to previous item
        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            playlist.previous();
            LessonNavigator.LessonItem previous = playlist.getItem();
            startItem(previous, this::restoreSpeed);
        }

        // Custom action
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // The new speed is always stored, but reaches the engine now only when an item is
            // loaded and playback is wanted; otherwise play() applies it later.
            if (action.equals("SET_PLAYBACK_SPEED")) {
                float newSpeed = extras.getFloat("EXTRA_SPEED");
                playbackSpeed = newSpeed;
                if (ready && pendingPlay) {
                    player.setPlaybackSpeed(newSpeed);
                }
            } else if (action.equals("RESTART_AUDIO_ACTION")) {
                // Missing extras fall back to Bundle defaults: false, 0 and 0f.
                boolean shouldStartPlaying = extras.getBoolean("EXTRA_IS_PLAYING");
                long startPosition = extras.getLong("EXTRA_START_POSITION");
                player.setPlaybackSpeed(0f);
                float speed = extras.getFloat("EXTRA_PLAYBACK_SPEED");
                // Silences the engine, reloads the current item, and once it is ready restores the
                // given position, speed and play state.
                startItem(playlist.getItem(), () -> applySeekState(startPosition, speed, shouldStartPlaying));
            }
        }

        /**
         * Adopts the caller's speed and play state as the service's own, so later resumes keep
         * them.
         */
        private void applySeekState(long seekTo, float speed, boolean shouldPlay) {
            player.seekTo(seekTo);
            playbackSpeed = speed;
            pendingPlay = shouldPlay;
            if (shouldPlay) {
                player.play();
                player.setPlaybackSpeed(speed);
            } else {
                player.pause();
            }
        }

        /**
         * Runs after a user skip forward loads; plays at the stored speed if playback is wanted,
         * otherwise keeps the new item paused.
         */
        private void resumeWithSpeed() {
            if (pendingPlay) {
                player.play();
                player.setPlaybackSpeed(playbackSpeed);
            } else {
                player.pause();
            }
        }

        /**
         * Runs after a user skip back loads, with the same play-or-pause choice by pendingPlay.
         */
        private void restoreSpeed() {
            if (pendingPlay) {
                player.play();
                player.setPlaybackSpeed(playbackSpeed);
            } else {
                player.pause();
            }
        }
    }

    /**
     * Receives the resolved audio for one item and keeps that item and its follow-up action for
     * the callbacks.
     */
    class PlaybackPreparer implements LessonNavigator.AudioCallback {
        final PlaybackService service;
        final LessonNavigator.LessonItem item;
        final PendingAction pendingAction;

        PlaybackPreparer(PlaybackService service, LessonNavigator.LessonItem item, PendingAction pendingAction) {
            this.service = service;
            this.item = item;
            this.pendingAction = pendingAction;
        }

        @Override
        public void onFound(LessonCache.AudioEntry audioEntry, ListDocument remoteDoc) {
            if (audioEntry != null || remoteDoc != null) {
                // An existing cached entry plays directly; otherwise the audio is downloaded from
                // the remote document, and a null document gives a null URL that loadAudio logs
                // and drops.
                if (audioEntry != null && audioEntry.exists()) {
                    new Handler(service.appContext.getMainLooper()).post(() -> onLessonPlay(item, audioEntry));
                } else {
                    service.loadAudio(remoteDoc != null ? remoteDoc.getAudioUrl() : null, audioEntry, item, 0);
                }
            } else {
                // Neither a cached entry nor a remote document was found, so the failure is logged
                // and nothing plays.
                Logger.recordException(new RuntimeException("PlaybackService: onPlaylistReady with empty lesson"));
            }
        }

        @Override
        public void onUri(Uri audioUri) {
            if (audioUri != null && service.playlist != null) {
                new Handler(service.appContext.getMainLooper()).post(() -> onUriReady(item, audioUri, pendingAction));
            } else {
                Logger.recordException(new RuntimeException("PlaybackService: onPlaylistReady with " +
                        "empty uri: " + audioUri + " or playlist: " + service.playlist));
            }
        }

        private void onUriReady(LessonNavigator.LessonItem item, Uri audioUri, PendingAction pendingAction) {
            // The item may have been cancelled, or the player released, before this posted task
            // ran.
            if (item.isCancelled() || service.player == null) return;
            if (!service.player.playUri(audioUri)) {
                service.mediaSession.setMetadata(buildMetadata(service.playlist.getItem(), true));
            }
            // This path marks the item ready and runs its follow-up action itself instead of
            // waiting for onPrepared.
            service.ready = true;
            if (pendingAction != null) pendingAction.run();
        }

        private void onLessonPlay(LessonNavigator.LessonItem playbackItem, LessonCache.AudioEntry audioEntry) {
            // The post may land after the item was cancelled, so it is checked before handing the
            // entry to onLessonReady.
            if (playbackItem.isCancelled()) return;
            onLessonReady(audioEntry);
        }
    }
}
