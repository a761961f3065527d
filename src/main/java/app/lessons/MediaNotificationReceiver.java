/*
 * Drives the playback service's foreground media notification and turns its button taps back into
 * media session commands. The constructor connects a controller to the service's session and
 * prebuilds a broadcast PendingIntent for each button. startNotification snapshots metadata and
 * state, builds the notification, registers the session callback and this receiver, and promotes
 * the service to foreground, undoing those registrations if promotion fails. While the
 * notification is up, the callback rebuilds and reposts it on metadata or state changes and tears
 * it down on STOPPED or NONE. onReceive maps each custom action to transport controls, and the
 * isForeground and pendingStart flags gate start, stop and retry.
 */
package app.lessons;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.Locale;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.views.MainActivity;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.services.PlaybackService;

import app.content2.Logger;
import app.content2.MediaCache;
import app.net.ApiClient;

public class MediaNotificationReceiver extends BroadcastReceiver {
    /**
     * The same ID is used by startForeground, notify and cancel, so each update replaces one
     * notification.
     */
    private static final int NOTIFICATION_ID = 14931;

    private final PlaybackService service;
    private final NotificationManager notificationManager;
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls transportControls;
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;
    /**
     * True from a successful startForeground until stopNotification. It decides whether
     * connectSession registers the callback and whether late artwork may repost.
     */
    private boolean isForeground = false;
    /**
     * Set when the system refuses a foreground start from the background, and consumed by
     * retryStartNotification.
     */
    private boolean pendingStart = false;
    private final PendingIntent pauseIntent, playIntent, skipBackwardIntent, skipForwardIntent, previousIntent, nextIntent, contentIntent;

    public MediaNotificationReceiver(PlaybackService service) {
        this.service = service;
        // isForeground is still false here, so connectSession creates the controller without
        // registering the callback.
        connectSession();
        this.notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);

        final String pkg = this.service.getPackageName();
        final int flag;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same identity.
        // FLAG_IMMUTABLE is added where the platform supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        // Every intent uses request code 100. They stay distinct because PendingIntent identity
        // also compares the intent action.
        pauseIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("org.pridara.duchinese.pause").setPackage(pkg), flag);
        playIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("org.pridara.duchinese.play").setPackage(pkg), flag);
        skipBackwardIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("org.pridara.duchinese.skip_backward").setPackage(pkg), flag);
        skipForwardIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("org.pridara.duchinese.skip_forward").setPackage(pkg), flag);
        previousIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("org.pridara.duchinese.previous").setPackage(pkg), flag);
        nextIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("org.pridara.duchinese.next").setPackage(pkg), flag);

        // SINGLE_TOP plus CLEAR_TOP reuses an existing MainActivity instance instead of stacking a
        // new one, and the extra marks the launch as coming from this notification.
        Intent launchActivity = new Intent(this.service, MainActivity.class);
        launchActivity.putExtra("org.pridara.duchinese.FROM_AUDIO_NOTIFICATION", true);
        launchActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent = PendingIntent.getActivity(this.service, 100, launchActivity, flag);

        // Removes every notification this app currently shows, so the notification starts from a
        // clean slate.
        notificationManager.cancelAll();
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        PendingIntent intent;
        int icon;
        // A null state, or any state other than playing, shows the play button.
        if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.pause);
            icon = android.R.drawable.ic_media_pause;
            intent = pauseIntent;
        } else {
            label = service.getString(R.string.play);
            icon = android.R.drawable.ic_media_play;
            intent = playIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private Notification buildNotification() {
        // Returns null without metadata or for a non-subscriber. Callers then skip both notify and
        // startForeground.
        if (metadata == null) {
            return null;
        }
        if (!UserManager.isSubscribed(service)) {
            return null;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "Listen");

        // Actions are added in the order previous 0, rewind 1, play/pause 2, fast forward 3 and
        // next 4. The compact view indices 0, 2 and 4 therefore show previous, play/pause and
        // next.
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, service.getString(R.string.previous), previousIntent));
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_rew, service.getString(R.string.rewind), skipBackwardIntent));
        addPlayPauseAction(notificationBuilder);
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_ff, service.getString(R.string.fast_forward), skipForwardIntent));
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, service.getString(R.string.next), nextIntent));

        String title = metadata.getString("ITEM_TITLE");
        long trackNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
        final String displayTitle;
        // Track numbers are shown one-based: a stored 0 displays as "Title (1)", and only -1 omits
        // the number.
        if (trackNumber != -1) {
            displayTitle = String.format(Locale.US, "%s (%d)", title, trackNumber + 1);
        } else {
            displayTitle = title;
        }

        // The cancel button and swiping the notification away both send an ACTION_STOP media
        // button intent.
        notificationBuilder.setShowWhen(false)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 2, 4)
                        .setMediaSession(sessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP)))
                .setSmallIcon(R.drawable.ic_stat_lessons)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setContentTitle(displayTitle)
                .setContentText(service.getString(R.string.duchinese));


        if (playbackState != null) {
            // Pausing demotes the service but keeps the notification (stopForeground(false)).
            // Because it is ongoing only while playing, it can then be swiped away. isForeground
            // stays true.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                demoteFromForeground();
            }
            notificationBuilder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        }


        // Artwork is set here from the cache, or added later by an asynchronous load that reposts
        // the notification.
        applyArtwork(notificationBuilder, metadata);

        return notificationBuilder.build();
    }

    private void loadArtwork(String iconUri, final NotificationCompat.Builder builder) {
        // Snapshots of metadata and state let a late response detect that the notification has
        // changed since the request.
        final MediaMetadataCompat requestedMetadata = metadata;
        final PlaybackStateCompat requestedState = playbackState;
        ApiClient.getInstance(service).getImageLoader().get(iconUri, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }

            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Volley may call back at once with a null bitmap before loading, and the null
                // check ignores that call. A late image is applied only if the notification is
                // still up and neither metadata nor state has been replaced.
                if (imageContainer.getBitmap() != null && (isImmediate || (isForeground
                        && requestedMetadata == metadata && requestedState == playbackState))) {
                    builder.setLargeIcon(imageContainer.getBitmap());
                    // Reposting under the same ID replaces the shown notification with one that
                    // carries the image.
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
        });
    }

    private void demoteFromForeground() {
        service.stopForeground(false);
    }

    private void applyArtwork(final NotificationCompat.Builder builder, MediaMetadataCompat metadata) {
        // Prefers the cached course image, then the cached lesson document image. On a cache miss,
        // or with neither ID present, it loads from the description's icon URI.
        final String courseId = metadata.getString("ITEM_COURSE_ID");
        final String lessonId = metadata.getString("ITEM_LESSON_ID");
        final MediaDescriptionCompat desc = metadata.getDescription();
        final MediaCache cache = MediaCache.getInstance(service);
        if (courseId != null) {
            Bitmap icon = cache.getBitmap(courseId);
            if (icon == null) {
                loadArtworkFromUri(builder, desc.getIconUri());
            } else {
                builder.setLargeIcon(icon);
            }
        } else if (lessonId != null) {
            Bitmap icon = cache.getDocumentBitmap(lessonId);
            if (icon == null) {
                loadArtworkFromUri(builder, desc.getIconUri());
            } else {
                builder.setLargeIcon(icon);
            }
        } else {
            // No ID specified; fall back to the icon URI.
            loadArtworkFromUri(builder, desc.getIconUri());
        }
    }

    private void loadArtworkFromUri(NotificationCompat.Builder builder, Uri iconUri) {
        // A null icon URI leaves the notification without artwork.
        if (iconUri != null) {
            loadArtwork(iconUri.toString(), builder);
        }
    }


    private void seekBy(int seconds) {
        // Uses the controller's current position. For example, from 42000 ms, seekBy(-5) seeks to
        // 37000 and seekBy(5) seeks to 47000.
        long playbackPosition = controller.getPlaybackState().getPosition();
        transportControls.seekTo(playbackPosition + (1000L * seconds));
    }

    private void connectSession() {
        MediaSessionCompat.Token t = service.getSessionToken();
        // The controller is rebuilt only when the token changed, and the callback is removed from
        // the old controller first. It is re-registered only in foreground, matching
        // startNotification.
        if (sessionToken == null || !sessionToken.equals(t)) {
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            sessionToken = t;
            this.controller = new MediaControllerCompat(service, t);
            transportControls = this.controller.getTransportControls();
            if (isForeground) {
                controller.registerCallback(controllerCallback);
            }
        }
    }

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaNotificationReceiver.this.metadata = metadata;
            Notification n = buildNotification();
            if (n != null) {
                notificationManager.notify(NOTIFICATION_ID, n);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Buffering is ignored entirely, so the stored state and the notification keep showing
            // the previous state.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                return;
            }
            playbackState = state;
            // A null state is stored and falls through to a rebuild rather than a stop.
            if (state != null && (state.getState() == PlaybackStateCompat.STATE_NONE || state.getState() == PlaybackStateCompat.STATE_STOPPED)) {
                stopNotification();
            } else {
                Notification n = buildNotification();
                if (n != null) {
                    notificationManager.notify(NOTIFICATION_ID, n);
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // Reconnects to whatever session token the service holds now.
            connectSession();
        }
    };

    /**
     * Retry starting the notification if it was pending and we're now in foreground.
     * This should be called when the app returns to foreground.
     */
    public void retryStartNotification() {
        // Acts only when an earlier start was refused and nothing has started since.
        if (pendingStart && !isForeground) {
            Logger.logDebug("Retrying notification start after app came to foreground");
            pendingStart = false;
            startNotification();
        }
    }

    public void startNotification() {
        Logger.logDebug("startNotification called");
        // While in foreground, repeated calls are no-ops, so the callback and receiver are never
        // registered twice.
        if (isForeground) {
            return;
        }

        // A snapshot is needed because the callback, which keeps these fields current, is not
        // registered yet.
        metadata = controller.getMetadata();
        playbackState = controller.getPlaybackState();

        Notification notification = buildNotification();
        if (notification != null) {
            controller.registerCallback(controllerCallback);

            IntentFilter filter = new IntentFilter();
            filter.addAction("org.pridara.duchinese.pause");
            filter.addAction("org.pridara.duchinese.play");
            filter.addAction("org.pridara.duchinese.skip_backward");
            filter.addAction("org.pridara.duchinese.skip_forward");
            filter.addAction("org.pridara.duchinese.previous");
            filter.addAction("org.pridara.duchinese.next");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On newer platforms the receiver is registered as not exported, so only
                // broadcasts from within the app reach the button handlers.
                ContextCompat.registerReceiver(service, this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(this, filter);
            }

            try {
                // ForegroundServiceStartNotAllowedException is thrown on newer platforms when the
                // app is in the background. Any other failure is only logged.
                ContextCompat.startForegroundService(service, new Intent(service, PlaybackService.class));
                service.startForeground(NOTIFICATION_ID, notification);
                isForeground = true;
                pendingStart = false;
            } catch (ForegroundServiceStartNotAllowedException e) {
                // Can't start foreground service from background - mark as pending
                pendingStart = true;
                Logger.logDebug("Cannot start foreground service from background, will retry when app is in foreground");
            } catch (Exception ex) {
                Logger.recordException(ex);
            }
            // On failure, the registrations are undone so that a retry can register them again
            // without duplicates.
            if (!isForeground) {
                controller.unregisterCallback(controllerCallback);
                service.unregisterReceiver(this);
            }
        }
    }

    public void stopNotification() {
        Logger.logDebug("stopNotification called");
        if (!isForeground) {
            return;
        }
        // Cleared first so that reentrant calls, for example from the callback, return early.
        isForeground = false;

        controller.unregisterCallback(controllerCallback);
        // IllegalArgumentException, which unregisterReceiver throws when the receiver is not
        // registered, is swallowed here.
        try {
            notificationManager.cancel(NOTIFICATION_ID);
            service.unregisterReceiver(this);
        } catch (IllegalArgumentException ignore) {
        }
        service.stopSelf();
        // Passing true removes the notification as the service leaves foreground.
        service.stopForeground(true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null and unknown actions are ignored.
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "org.pridara.duchinese.play":
                    transportControls.play();
                    break;
                case "org.pridara.duchinese.pause":
                    transportControls.pause();
                    break;
                case "org.pridara.duchinese.skip_backward":
                    // Rewind and fast forward step by 5 seconds through seekBy.
                    seekBy(-5);
                    break;
                case "org.pridara.duchinese.skip_forward":
                    seekBy(5);
                    break;
                case "org.pridara.duchinese.previous":
                    transportControls.skipToPrevious();
                    break;
                case "org.pridara.duchinese.next":
                    transportControls.skipToNext();
                    break;
            }
        }
    }
}
