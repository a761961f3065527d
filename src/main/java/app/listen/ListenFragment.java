/*
 * Drives a full-screen audio player UI over an AudioController, which does the playback and
 * reports back through audioControllerCallback. onCreateView reads the arguments and then any
 * saved state, builds the controller and binds the views; onResume rebuilds the controller if it
 * was released. The callback's onMetadataChanged, onPositionChanged and onPlaybackStateChanged
 * feed the labels, seek bar and lock button. A state handed to restoreState is held until the
 * controller's onReady applies it once. The seek bar works on a 0 to 10000 scale that is converted
 * to milliseconds against the controller's duration.
 */
package app.listen;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.services.media.PlaybackSpeed;

import app.content2.Analytics;
import app.content2.Logger;
import app.content2.Source;
import app.lessons.AudioController;
import app.lessons.RepeatMode;
import app.net.ApiClient;
import app.resources.BooleanFlags;
import lesson.LessonLockedDialog;

public class ListenFragment extends Fragment {
    /**
     * Bundle key for whether the legacy premium dialog was showing when the state was saved.
     */
    private static final String KEY_LISTEN_SHOW_LOCKED_RESTRICTION = "ListenFragment$IsShowingFeatureLockedDialog";

    /**
     * Non-null only while the legacy premium dialog is showing; its dismiss listener and
     * onDestroyView set it back to null.
     */
    private static androidx.appcompat.app.AlertDialog premiumDialog;

    /**
     * Playback state passed to restoreState, held until the controller reports onReady and then
     * cleared so it is applied only once.
     */
    private static class ResumeState {
        private final boolean playing;
        private final long position;
        private final PlaybackSpeed speed;

        public ResumeState(boolean playing, long position, PlaybackSpeed speed) {
            this.playing = playing;
            this.position = position;
            this.speed = speed;
        }
    }

    /**
     * Fields read from the controller's MediaMetadataCompat, mixing standard metadata keys with
     * custom string keys; factory methods and the save button read them.
     */
    public static class ListenMetadata {
        public final String lessonId;
        public final String title;
        public final String level;
        public final long trackNumber;
        public final String localImagePath;
        public final String artUrl;
        public final String crdUrl;
        public final String crdFingerprint;
        public final String audioUrl;
        public final String audioFingerprint;
        public final String album;
        public final long duration;
        public final boolean isStory;

        public ListenMetadata(String lessonId,
                              String title,
                              String level,
                              long trackNumber,
                              String localImagePath,
                              String artUrl,
                              String crdUrl,
                              String crdFingerprint,
                              String audioUrl,
                              String audioFingerprint,
                              String album,
                              long duration,
                              boolean isStory) {
            this.lessonId = lessonId;
            this.title = title;
            this.level = level;
            this.trackNumber = trackNumber;
            this.localImagePath = localImagePath;
            this.artUrl = artUrl;
            this.crdUrl = crdUrl;
            this.crdFingerprint = crdFingerprint;
            this.audioUrl = audioUrl;
            this.audioFingerprint = audioFingerprint;
            this.album = album;
            this.duration = duration;
            this.isStory = isStory;
        }

        public static ListenMetadata fromMediaMetadata(MediaMetadataCompat metadata) {
            String lessonId = metadata.getString("ITEM_LESSON_ID");
            String title = metadata.getString("ITEM_TITLE");
            String level = metadata.getString("ITEM_LEVEL");
            long trackNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
            String localImagePath = metadata.getString("ITEM_LOCAL_IMAGE_PATH");
            String artUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            String crdUrl = metadata.getString(("ITEM_CRD_URL"));
            String crdFingerprint = metadata.getString(("ITEM_CRD_FINGERPRINT"));
            String audioUrl = metadata.getString("ITEM_AUDIO_URL");
            String audioFingerprint = metadata.getString(("ITEM_AUDIO_FINGERPRINT"));
            String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            // Only a stored value of exactly 1 counts as a story; a missing key or any other value
            // gives false.
            boolean isStory = metadata.getLong("ITEM_IS_STORY") == 1;

            return new ListenMetadata(lessonId,
                    title,
                    level,
                    trackNumber,
                    localImagePath,
                    artUrl,
                    crdUrl,
                    crdFingerprint,
                    audioUrl,
                    audioFingerprint,
                    album,
                    duration,
                    isStory);
        }
    }

    /**
     * A true return from save makes the save button stop playback if it is playing and release the
     * controller.
     */
    public interface FragmentListener {
        boolean save(ListDocument lessonDetail, Source source, boolean isPlaying, long progress, PlaybackSpeed speed);
    }

    private ImageView artImage;
    private TextView titleText;
    private TextView chapterText;
    private TextView levelText;
    private TextView albumText;
    private TextView speedText;
    private TextView positionText;
    private TextView durationText;
    private ImageView lockButton;
    private ImageView repeatButton;
    private SeekBar seekBar;

    private AudioController audioController;
    private PlaybackSpeed playbackSpeed = PlaybackSpeed.NORMAL;
    /**
     * Set to false on the first onResume, so the subscription-based start or stop of playback and
     * the listen analytics event happen once per fragment instance.
     */
    private boolean firstResume = true;
    private RepeatMode repeatMode;
    private String contentId;

    /**
     * Both indices are updated from each metadata change, saved in the instance state, and passed
     * to every new AudioController.
     */
    private int currentIndex;
    private int currentChapterIndex;
    private boolean isPlaying;
    private ListenMetadata metadata;
    /**
     * Speed in use before a seek-bar drag set it to 0; onStopTrackingTouch puts it back.
     */
    private float previousSpeed;
    /**
     * True during a seek-bar drag, so that position callbacks do not move the thumb or label under
     * the user's finger.
     */
    private boolean isSeeking;

    /**
     * Non-null only between restoreState and the next onReady.
     */
    private ResumeState resumeState;
    private Runnable dialogListener;
    private FragmentListener fragmentListener;
    private Source source = Source.UNKNOWN;

    private class RepeatClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Cycles to the next repeat mode each tap; the icon switch in updateRepeatIcon covers
            // ALL, ONE and NONE.
            repeatMode = repeatMode.next();
            // Persisted so onCreateView reads the same mode on the next creation.
            AppPreferences.setRepeatMode(getContext(), repeatMode);
            updateRepeatIcon();
        }
    }

    private class LockedToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            // Users without a subscription get the premium dialog instead of a playback toggle.
            if (!UserManager.isSubscribed(context)) {
                showPremiumDialog(context);
                return;
            }

            // Flips the last known playing flag, which setPlaybackState then stores.
            setPlaybackState(!isPlaying);
        }
    }

    private class SkipClickListener implements View.OnClickListener {
        private final int offsetSeconds;

        public SkipClickListener(int offsetSeconds) {
            this.offsetSeconds = offsetSeconds;
        }

        @Override
        public void onClick(View v) {
            if (audioController == null) {
                return;
            }

            final long duration = audioController.getDuration();
            // A zero duration means nothing is loaded yet, so there is nothing to clamp against.
            if (duration == 0) {
                return;
            }
            final long position = audioController.getPosition();
            long newPos = position + (this.offsetSeconds * 1000L);
            // The target is clamped to the track, e.g. position 3000 ms with offset -5 gives
            // -2000, stored as 0; a forward skip past the end stops at the duration.
            newPos = Math.min(Math.max(newPos, 0), duration);
            audioController.seekTo(newPos);
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (audioController == null) {
                return;
            }

            audioController.pause();
        }
    }

    private class SpeedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (audioController == null) {
                return;
            }

            // Each tap moves to the next PlaybackSpeed and sends its numeric speed to the
            // controller.
            playbackSpeed = playbackSpeed.next();
            audioController.setSpeed(playbackSpeed.getSpeed());
            updateSpeedText();
        }
    }

    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (audioController == null) return;
            // The playing flag, position and speed are taken before the listener runs, since a
            // true result ends in releasing the controller.
            final boolean isPlaying = ListenFragment.this.isPlaying;
            final long progress = audioController.getPosition();
            final PlaybackSpeed playbackSpeed = ListenFragment.this.playbackSpeed;
            if (fragmentListener != null && metadata != null && metadata.lessonId != null) {
                // Builds the saved lesson from the current metadata, stamped with the current
                // time; a lesson id is required, so nothing is saved before metadata arrives.
                ListDocument lessonDetail = new ListDocument(metadata.lessonId, metadata.title, metadata.artUrl, null,
                        metadata.level, null, false, false, null, null, metadata.crdUrl, metadata.crdFingerprint, null, null,
                        metadata.audioUrl, metadata.audioFingerprint, null, new Date(), null, null);

                if (fragmentListener.save(lessonDetail, source, isPlaying, progress, playbackSpeed)) {
                    if (audioController.isPlaying()) {
                        audioController.stopPlayback();
                    }
                    // Leaves audioController null; onResume creates a new one.
                    releaseController();
                }
            }
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (audioController == null) {
                return;
            }
            audioController.play();
        }
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the label here; programmatic progress from updateSeekBar is
            // ignored.
            if (!fromUser || audioController == null) {
                return;
            }
            long duration = audioController.getDuration();
            if (duration == 0) {
                return;
            }
            // Converts the 0 to 10000 bar value to milliseconds, e.g. duration 200000 ms at
            // progress 2500 gives 50000 ms.
            long position = (duration * progress) / 10000;
            updatePositionText(position);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (audioController == null) {
                return;
            }
            // Halt playback while the user drags the seek bar; restored on release.
            previousSpeed = audioController.getCurrentSpeed();
            audioController.setSpeed(0);
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (audioController == null) {
                return;
            }
            long duration = audioController.getDuration();
            int progress = seekBar.getProgress();
            if (duration != 0) {
                // Same scale as onProgressChanged; with a zero duration no seek is made but the
                // speed is still restored.
                final long progressInMs = (duration * progress) / 10000;
                audioController.seekTo(progressInMs);
            }
            audioController.setSpeed(previousSpeed);
            isSeeking = false;
        }
    }

    /**
     * Shows a centred placeholder first, then swaps in the downloaded bitmap; a null url leaves
     * the view as it is.
     */
    private void loadArt(String url) {
        if (url == null) {
            return;
        }
        // The weak reference lets the callback skip the update once the image view is no longer
        // reachable.
        final WeakReference<ImageView> imageViewRef = new WeakReference<>(artImage);
        artImage.setScaleType(ImageView.ScaleType.CENTER);
        artImage.setImageResource(R.drawable.lesson_image_placeholder);
        com.android.volley.toolbox.ImageLoader imageLoader = ApiClient.getInstance(artImage.getContext()).getImageLoader();
        imageLoader.get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                ImageView imageView = imageViewRef.get();
                if (imageView == null) {
                    return;
                }
                // Volley can answer at once from its cache with a null bitmap; showBitmap ignores
                // nulls, so the placeholder remains until the real bitmap arrives.
                showBitmap(response.getBitmap());
            }
        });
    }

    private void showBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }

        artImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artImage.setImageBitmap(bitmap);
    }

    private void showArtUri(Uri uri) {
        if(uri == null) {
            return;
        }

        artImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artImage.setImageURI(uri);
    }

    /**
     * Keeps the lock button selection, the controller and the isPlaying field in step; without a
     * controller nothing changes, including the flag.
     */
    private void setPlaybackState(boolean isPlaying) {
        if (audioController == null) {
            return;
        }
        setLockSelected(isPlaying);
        if (isPlaying) {
            audioController.startPlayback();
        } else {
            audioController.stopPlayback();
        }

        this.isPlaying = isPlaying;
    }

    /**
     * Views only need a host and the inflated layout; the save button is wired only for
     * subscribers and hidden otherwise, and the speed control is hidden when the controller cannot
     * change speed.
     */
    private void bindViews(Context host, View view, boolean supportsSpeed) {
        artImage = view.findViewById(R.id.image);
        titleText = view.findViewById(R.id.title);
        chapterText = view.findViewById(R.id.chapter);
        levelText = view.findViewById(R.id.level);
        albumText = view.findViewById(R.id.album);

        View saveButton = view.findViewById(R.id.save);
        if (UserManager.isSubscribed(host)) {
            saveButton.setOnClickListener(new SaveClickListener());
        } else {
            saveButton.setVisibility(View.GONE);
        }

        positionText = view.findViewById(R.id.currentPosition);
        durationText = view.findViewById(R.id.length);

        seekBar = view.findViewById(R.id.progress);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        // The bar runs from 0 to 10000, the scale every conversion in this class uses.
        seekBar.setMax(10_000);

        View playButton = view.findViewById(R.id.play);
        playButton.setOnClickListener(new PlayClickListener());

        View repeatLayout = view.findViewById(R.id.repeatLayout);
        repeatLayout.setOnClickListener(new RepeatClickListener());
        repeatButton = view.findViewById(R.id.repeatImage);
        updateRepeatIcon();

        View speedLayout = view.findViewById(R.id.speedLayout);
        speedText = view.findViewById(R.id.speedText);

        if (supportsSpeed) {
            speedLayout.setOnClickListener(new SpeedClickListener());
            updateSpeedText();
        } else {
            speedLayout.setVisibility(View.GONE);
        }

        final View pauseButton = view.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new PauseClickListener());

        final View longBackSkip = view.findViewById(R.id.backgroundSkip30Back);
        longBackSkip.setOnClickListener(new SkipClickListener(-30));

        final View shortSkip = view.findViewById(R.id.backgroundSkip5Back);
        shortSkip.setOnClickListener(new SkipClickListener(-5));

        final View forwardSkip = view.findViewById(R.id.backgroundSkip5);
        forwardSkip.setOnClickListener(new SkipClickListener(5));

        final View longForwardSkip = view.findViewById(R.id.backgroundSkip30);
        longForwardSkip.setOnClickListener(new SkipClickListener(30));

        lockButton = view.findViewById(R.id.lock);
        lockButton.setOnClickListener(new LockedToggleListener());
        // Stays disabled until the controller calls onReady or onPlayingChanged.
        lockButton.setEnabled(false);
        updateLockIcon(host);
    }

    /**
     * A local image path wins over the art URL, so a downloaded lesson shows its local file
     * without a network request.
     */
    private void bindMetadata(Context host, ListenMetadata metadata) {
        if (metadata.localImagePath != null) {
            Uri uri = Uri.fromFile(new File(metadata.localImagePath));
            showArtUri(uri);
        } else {
            loadArt(metadata.artUrl);
        }
        titleText.setText(metadata.title);
        // A chapter label appears only for stories with a track number; it is one-based, e.g.
        // track 0 shows chapter 1.
        if (metadata.trackNumber != -1 && metadata.isStory) {
            String chapterTitle = host.getString(R.string.podcast_chapter_number);
            chapterTitle = String.format(chapterTitle, metadata.trackNumber + 1);
            chapterText.setVisibility(View.VISIBLE);
            chapterText.setText(chapterTitle);
        } else {
            chapterText.setVisibility(View.GONE);
            chapterText.setText(null);
        }

        CoreWord.Level wordLevel = CoreWord.Level.parse(metadata.level);
        levelText.setText(metadata.level);
        // The level colour comes from getColor except when isDebugOff is true and the level is
        // LEVEL_1, which uses getLabelColor.
        if (!BooleanFlags.isDebugOff() || wordLevel != CoreWord.Level.LEVEL_1) {
            levelText.setTextColor(wordLevel.getColor(host));
        } else {
            levelText.setTextColor(wordLevel.getLabelColor(host));
        }

        // With no album the album text is left unchanged.
        if (metadata.album != null) {
            String album = getString(R.string.podcast_from_album);
            album = String.format(album, metadata.album);
            albumText.setText(album);
        }
    }

    /**
     * A registered dialog listener takes priority; only the legacy dialog path stores
     * premiumDialog and logs the analytics event.
     */
    private void showPremiumDialog(Context host) {
        if (dialogListener != null) {
            Logger.logDebug("ListenFragment: Using Compose premium dialog");
            dialogListener.run();
            return;
        }

        Logger.logDebug("ListenFragment: Using legacy premium dialog");
        premiumDialog = new LessonLockedDialog(host, R.string.listen_premium_info_title, R.string.listen_premium_info_message);
        premiumDialog.show();
        // Clearing the field on dismiss makes onSaveInstanceState save false, so the dialog is not shown again
        // after recreation.
        premiumDialog.setOnDismissListener((dialog) -> premiumDialog = null);
        Analytics.logPremiumInfoShown(Analytics.PremiumInfoCategory.LISTEN);
    }

    /**
     * Minutes are not capped at 59, e.g. 125000 ms gives 02:05 and 3725000 ms gives 62:05.
     */
    private String formatTime(long milliseconds) {
        return String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Skipped while the bar is pressed so the user's drag position is not overwritten; a null
     * position or zero duration puts the bar at 0, and 50000 ms of 200000 ms gives 2500.
     */
    private void updateSeekBar(Long position) {
        if (seekBar.isPressed() || audioController == null) {
            return;
        }
        long duration = audioController.getDuration();
        double value = (position != null && duration != 0) ? (((double) position) / duration) * 10_000 : 0;
        int progress = (int) value;

        // The animated setProgress overload exists only from API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            seekBar.setProgress(progress, true);
        } else {
            seekBar.setProgress(progress);
        }
    }

    private void updatePositionText(Long position) {
        // A null position shows blank spaces in place of a time.
        String timeLabel = position == null ? "     " : formatTime(position);
        positionText.setText(timeLabel);
    }

    private void updateDurationText(Long duration) {
        String timeLabel = duration == null ? "--:--" : formatTime(duration);
        durationText.setText(timeLabel);
    }

    /**
     * The icon reflects the subscription state at the time of the call; a null context leaves it
     * unchanged.
     */
    private void updateLockIcon(Context context) {
        if (context == null) {
            return;
        }
        if (!UserManager.isSubscribed(context)) {
            lockButton.setImageResource(R.drawable.ic_lock);
        } else {
            lockButton.setImageResource(R.drawable.ic_lock_open);
        }
    }

    private void setLockSelected(boolean playing) {
        lockButton.setSelected(playing);
    }

    private void updateRepeatIcon() {
        switch (repeatMode) {
            case REPEAT_MODE_ALL:
                repeatButton.setImageResource(R.drawable.ic_repeat_all);
                break;
            case REPEAT_MODE_ONE:
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                break;
            case REPEAT_MODE_NONE:
                repeatButton.setImageResource(R.drawable.ic_repeat_none);
                break;
        }
    }

    private void updateSpeedText() {
        // Shows the speed title followed by a multiplication sign.
        String value = String.format("%s\u00D7", playbackSpeed.getTitle());
        speedText.setText(value);
    }

    /**
     * Stops before releasing, unlike onDestroyView, which only releases.
     */
    public void releaseController() {
        if (audioController != null) {
            audioController.stop();
            audioController.release();
            audioController = null;
        }
    }

    public void setDialogListener(Runnable listener) {
        Logger.logDebug("ListenFragment.setDialogListener: setting dialog listener=" + listener);
        this.dialogListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (audioController != null) {
            audioController.release();
            audioController = null;
        }

        if (premiumDialog != null) {
            premiumDialog.dismiss();
            premiumDialog = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so save results are not delivered after onDetach.
        this.fragmentListener = null;
    }

    /**
     * Cleared again in onDetach, so it must be set for each attachment.
     */
    public void setFragmentListener(FragmentListener listener) {
        Logger.logDebug("ListenFragment.setFragmentListener: setting listener=" + listener);
        this.fragmentListener = listener;
    }

    /**
     * lockButton must already be bound, so this is to be called after onCreateView; a null speed
     * keeps the current one, and the stored state waits for onReady.
     */
    public void restoreState(long position, boolean isPlaying, PlaybackSpeed speedIn) {
        PlaybackSpeed speed;
        Logger.logDebug("ListenFragment.setResumeState: position=" + position + ", isPlaying=" + isPlaying + ", speed=" + speedIn);

        if (speedIn != null) {
            playbackSpeed = speed = speedIn;
            updateSpeedText();
        } else {
            speed = playbackSpeed;
        }

        setLockSelected(isPlaying);
        this.isPlaying = isPlaying;

        this.resumeState = new ResumeState(isPlaying, position, speed);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context host = getContext();
        if (host == null) {
            return;
        }

        // On first resume playback starts only for subscribers and is stopped for everyone else.
        if (firstResume) {
            firstResume = false;
            final boolean isPlaying = UserManager.isSubscribed(host);
            setPlaybackState(isPlaying);
            Analytics.logListen(this.source);
        }

        // Recreates the controller after releaseController cleared it, at the saved item and
        // chapter.
        if (audioController == null) {
            audioController = new AudioController(host, currentIndex, currentChapterIndex);
            audioController.setCallback(audioControllerCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("source", source);
        outState.putInt("currentChapterIndex", currentChapterIndex);
        outState.putInt("currentIndex", currentIndex);
        // The speed is saved as its enum ordinal and read back with PlaybackSpeed.fromOrdinal.
        if (playbackSpeed != null) {
            outState.putInt("startSpeed", playbackSpeed.ordinal());
        }
        // Records whether the legacy dialog is showing so onCreateView can show it again.
        outState.putBoolean(KEY_LISTEN_SHOW_LOCKED_RESTRICTION, premiumDialog != null);
        // Measures the saved bundle by writing it to a Parcel, recycled in finally even if writing
        // throws; integer division rounds down, e.g. 1500 bytes logs as 1 KB.
        long size = 0;
        Parcel outGoingParcel = Parcel.obtain();
        try {
            outState.writeToParcel(outGoingParcel, 0);
            size = outGoingParcel.dataSize();
        } finally {
            outGoingParcel.recycle();
        }
        Log.d("BundleSize", "ListenFragment outState: " + size / 1024 + " KB");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logDebug("ListenFragment.onAttach: context=" + context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listen, container, false);
        Context context = view.getContext();
        playbackSpeed = PlaybackSpeed.NORMAL;
        Bundle arguments = getArguments();

        // Arguments are read first and saved state second, so a recreated fragment resumes at its
        // last item rather than its starting index.
        if (arguments != null) {
            source = arguments.getParcelable("source");
            currentIndex = arguments.getInt("index", 0);
        }

        if (savedInstanceState != null) {
            source = savedInstanceState.getParcelable("source");
            currentIndex = savedInstanceState.getInt("currentIndex", 0);
            currentChapterIndex = savedInstanceState.getInt("currentChapterIndex", 0);
            // A missing key passes -1 to fromOrdinal.
            playbackSpeed = PlaybackSpeed.fromOrdinal(savedInstanceState.getInt("startSpeed", -1));
            // The legacy dialog is reshown only when no dialog listener is set at this point.
            if (savedInstanceState.getBoolean(KEY_LISTEN_SHOW_LOCKED_RESTRICTION) && dialogListener == null) {
                showPremiumDialog(context);
            }
        }

        {
            Logger.logDebug("ListenFragment:new AudioController (savedInstanceState = " + savedInstanceState);
        }
        audioController = new AudioController(context, currentIndex, currentChapterIndex);
        audioController.setCallback(audioControllerCallback);

        // The saved or default speed is applied only if the controller can change speed, matching
        // whether bindViews shows the control.
        if (audioController.supportsSpeed()) {
            audioController.setSpeed(playbackSpeed.getSpeed());
        }
        // Read before bindViews, since updateRepeatIcon switches on repeatMode.
        repeatMode = AppPreferences.getRepeatMode(context);
        bindViews(context, view, audioController.supportsSpeed());
        return view;
    }

    public String getContentId() {
        return contentId;
    }

    /** The player of the stored section's items, starting at index. */
    public static ListenFragment newInstance(int index, Source source) {
        ListenFragment fragment = new ListenFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("source", source);
        arguments.putInt("index", index);
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The position in the section of the item playing now. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    private final AudioController.AudioControllerCallback audioControllerCallback = new AudioController.AudioControllerCallback() {
        @Override
        public void onReady() {
            // Ignores readiness of a controller that has already been released.
            if (audioController != null) {
                if (resumeState != null) {
                    audioController.restore(resumeState.playing, resumeState.position, resumeState.speed);
                    resumeState = null;
                } else {
                    setPlaybackState(isPlaying);
                }

                // The first readiness enables the lock button that bindViews disabled.
                if (!lockButton.isEnabled()) {
                    lockButton.setEnabled(true);
                }
            }
        }

        @Override
        public void onPositionChanged(long position) {
            if (isSeeking) {
                return;
            }
            updatePositionText(position);
            updateSeekBar(position);
        }

        @Override
        public void onPlayingChanged(boolean isPlaying) {
            setPlaybackState(isPlaying);
            if (!lockButton.isEnabled()) {
                lockButton.setEnabled(true);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Context host = getContext();
            // Nothing is bound when isDetached() is true or there is no context, since the views and
            // resources need a host.
            if (isDetached() || host == null) {
                return;
            }
            final Long zeroLong = (long) 0;
            ListenFragment.this.metadata = ListenMetadata.fromMediaMetadata(metadata);
            bindMetadata(host, ListenFragment.this.metadata);

            // Without a known duration the labels and bar are reset to zero with a placeholder
            // duration.
            if (ListenFragment.this.metadata.duration > 0) {
                updateDurationText(ListenFragment.this.metadata.duration);
            } else {
                updateDurationText(null);
                updatePositionText(zeroLong);
                updateSeekBar(zeroLong);
            }

            String lessonId = metadata.getString("ITEM_LESSON_ID");
            String courseId = metadata.getString("ITEM_COURSE_ID");
            // These indices are what onSaveInstanceState saves and what a new controller starts
            // from.
            currentChapterIndex = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
            currentIndex = (int) metadata.getLong("PLAYLIST_INDEX");

            // A course id, when present, is preferred over the lesson id.
            contentId = courseId != null ? courseId : lessonId;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            final Long zeroLong = (long) 0;
            // Returns before the null check, so the display is reset even after the controller has
            // been released.
            if (state == PlaybackStateCompat.STATE_BUFFERING) {
                // Reset the progress display while buffering.
                updatePositionText(zeroLong);
                updateSeekBar(zeroLong);
                updateDurationText(null);
                return;
            } else if (audioController == null) {
                return;
            }

            // Only STATE_PLAYING counts as playing; paused, stopped and every other state suspend
            // the controller.
            isPlaying = state == PlaybackStateCompat.STATE_PLAYING;
            if (isPlaying) {
                audioController.resume();
            } else {
                audioController.suspend();
            }

            setLockSelected(isPlaying);
        }
    };
}
