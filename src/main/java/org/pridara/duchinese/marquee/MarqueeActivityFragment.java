/*
 * Loads one lesson and connects it to the views, acting as the ViewListener for MarqueeController.
 * setDocument stores the lesson's identifiers and calls loadLesson. loadLesson reads the CRD text
 * from LessonStore by id and fingerprint, or fetches it over Volley and caches it. The text is
 * parsed asynchronously; a parsed document creates the controller over the inflated views, and
 * audio is then taken from the store, downloaded through AudioCache, or reported as not
 * downloaded. The asynchronous callbacks return early when p() is null, so results that arrive
 * late are dropped.
 */
package org.pridara.duchinese.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;
import org.pridara.duchinese.device.DeviceUtils;
import org.pridara.duchinese.network.AudioDownloader;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.network.TextRequest;
import org.pridara.duchinese.storage.AudioCache;
import org.pridara.duchinese.storage.LessonStore;
import org.pridara.duchinese.storage.WordStore;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.views.ContextMenuView;
import org.pridara.duchinese.views.WindowedCoverView;

public class MarqueeActivityFragment extends Fragment implements MarqueeController.ViewListener {
  /**
   * Created in the view-inflating method a(...); onLessonUpdated and Y dereference it, so both
   * depend on that method having run.
   */
  private MarqueeState marqueeState;

  private MarqueeContainer marqueeContainer;
  private MarqueeTranslationView translationView;
  private MarqueeDictionaryView dictionaryView;
  private MarqueeControlBar controlBar;
  private ContextMenuView contextMenuView;
  private FrameLayout contextMenuContainer;
  private WindowedCoverView coverView;

  private String crdUrl;
  private String crdFingerprint;
  private String audioUrl;
  private String audioFingerprint;
  private String documentId;
  private String documentTitle;
  private String documentLevel;

  /**
   * Stays null until a CRD has been parsed into a document; a0 and e check for null before using
   * it.
   */
  private MarqueeController controller;
  /**
   * -1 means no saved position. It is restored from the saved bundle in a(...) and passed to the
   * controller when the controller is built.
   */
  private int wordIndex = -1;
  private AudioDownloader.AudioDownloadListener audioListener;
  private MarqueeDocument.DocumentCallback documentCallback;
  private ProgressDialog progressDialog;
  private ActivityUtils.LessonListMode source = ActivityUtils.LessonListMode.DEFAULT;

  private boolean isAutoStartEnabled() {
    Context context = p();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing preference counts as enabled, because the default is true.
    return preferences != null && preferences.getBoolean("pref_key_auto_start_downloads", true);
  }

  private void fetchCrd() {
    NetworkManager manager = NetworkManager.getInstance(p());
    // The weak reference means the queued request does not keep the fragment reachable; each
    // callback drops its result once the referent is gone.
    final WeakReference<MarqueeActivityFragment> fragmentRef =
        new WeakReference<MarqueeActivityFragment>(MarqueeActivityFragment.this);
    TextRequest request = new TextRequest(Request.Method.GET, crdUrl,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            if (fragmentRef.get() == null) {
              return;
            }
            fragmentRef.get().onCrdLoaded(response);
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (fragmentRef.get() == null) {
              return;
            }
            fragmentRef.get().onCrdRequestError();
          }
        }) {
      // IMMEDIATE lets the volley queue serve this CRD request ahead of queued requests with lower
      // priority.
      @Override
      public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
      }
    };
    manager.addToRequestQueue(request);
  }

  private void onCrdRequestError() {
    if (p() == null) {
      return;
    }
    // true selects the network-failure wording rather than the invalid-data wording.
    showCrdErrorDialog(true);
  }

  private void dismissLoadingDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  private void showAudioErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(p());
    builder.b(R.string.title_dialog_audio_failed);
    builder.a(R.string.message_dialog_audio_failed);
    builder.c(android.R.string.ok, null);
    builder.c();
  }

  private void showLoadingDialog() {
    String title = a(R.string.title_lesson_load_progress);
    String message = a(R.string.message_lesson_load_progress);
    // The dialog is indeterminate and cancelable; cancelling it finishes the Activity from i(), so
    // the user leaves instead of waiting on a load.
    progressDialog = ProgressDialog.show(p(), title, message, true, true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Activity activity = i();
            if (activity != null) {
              activity.finish();
            }
          }
        });
  }

  private boolean isAlternateCharacterSet() {
    Context context = p();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The character set is stored as a string; only "1" selects the alternate set, and a missing
    // key reads as "0".
    return preferences != null &&
        "1".equals(preferences.getString("pref_key_character_set", "0"));
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public void showMessage(String message) {
    Toast.makeText(p(), message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void Y() {
    super.Y();
    // Clears the dialog, then the shared state, then the container's bitmaps; the null check
    // covers a view that was never inflated.
    dismissLoadingDialog();
    marqueeState.clear();

    /* Free bitmap memory. */
    if (marqueeContainer != null) {
      marqueeContainer.clearMarquee();
    }
  }

  @Override
  public void a0() {
    super.a0();
    // Records leaving the lesson and pauses playback when a controller exists.
    if (p() != null) {
      ActivityUtils.leaveLesson(p());
    }

    if (controller != null) {
      controller.pause();
    }
  }

  @Override
  public void b0() {
    super.b0();
    // Reports entering the lesson with its id, level and the list mode that opened it.
    ActivityUtils.enterLesson(p(), documentId, documentLevel, source);
  }

  @Override
  public void d0() {
    super.d0();
  }

  /**
   * Loads the CRD from the local store, or over the network if it isn't stored.
   */
  public void loadLesson() {
    LessonStore store = LessonStore.getInstance(p());
    String crdData = null;

    if (store != null) {
      // The cache key includes the fingerprint, so a changed fingerprint misses the cache and
      // forces a network fetch. A null store also falls through to the fetch.
      crdData = store.getCrd(documentId, crdFingerprint);
    }
    if (crdData != null) {
      loadMarqueeDocument(crdData);
    } else {
      fetchCrd();
    }
  }

  private void onLessonDataLoaded(LessonStore.LessonData lessonData) {
    if (p() == null) {
      return;
    }
    onLessonUpdated(lessonData);
  }

  private void onCrdLoaded(String result) {
    if (p() == null) {
      return;
    }
    LessonStore store = LessonStore.getInstance(p());
    // A null response or a missing store is shown as invalid data (false), not as a network error.
    if (result != null && store != null) {
      // The text is cached before parsing, so a response that later fails to parse is still stored
      // under this fingerprint.
      store.putCrd(documentId, crdFingerprint, result);
      loadMarqueeDocument(result);
    } else {
      showCrdErrorDialog(false);
    }
  }

  private void onAudioDownloadFinished(boolean success) {
    if (p() == null) {
      return;
    }
    // The controller is told the download ended whether or not it succeeded; only a failure adds
    // the dialog and the analytics event.
    controller.onAudioDownloadEnded();
    if (!success) {
      showAudioErrorDialog();
      FlurryAgent.logEvent("AudioDownloadFailed");
    }
  }

  private void showCrdErrorDialog(boolean networkError) {
    dismissLoadingDialog();
    int titleResource = networkError ? R.string.title_dialog_crd_failed_network :
        R.string.title_dialog_crd_failed_invalid;
    int messageResource = networkError ? R.string.message_dialog_crd_failed_network :
        R.string.message_dialog_crd_failed_invalid;

    AlertDialog.Builder builder = new AlertDialog.Builder(p());
    builder.b(titleResource);
    builder.a(messageResource);
    builder.a(false);
    builder.c(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Confirming the error ends the screen, because the lesson cannot be shown without its
        // CRD.
        i().finish();
      }
    });
    builder.c();
  }

  @Override
  public void e(Bundle outState) {
    super.e(outState);

    if (controller != null) {
      // Read back as wordIndex in a(...) when the view is rebuilt.
      outState.putInt("wordIndex", controller.getWordIndex());
    }
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public void dismissContextMenu() {
    fadeContextMenu(false);
  }

  public void loadLessonAudio(boolean reloadAudio) {
    LessonStore store = LessonStore.getInstance(p());
    if (store == null) {
      return;
    }
    LessonStore.LessonData oldData = store.getLessonData(documentId, audioFingerprint);

    // Three cases. Stored audio is applied directly. A download starts when the caller asks for
    // one or AudioCache reports one pending for this URL, which reattaches a listener. Otherwise
    // the controller shows the not-downloaded state.
    if (oldData.hasAudio()) {
      onLessonUpdated(oldData);
    } else if (reloadAudio || AudioCache.hasPendingDownload(audioUrl)) {
      downloadAudio(oldData);
    } else {
      controller.showAudioNotDownloaded();
    }
  }

  public void setDocument(String docId, String docTitle, String docLevel, String crdUrl, String crdFingerprint, String audioUrl, String audioFingerprint) {
    documentId = docId;
    documentTitle = docTitle;
    documentLevel = docLevel;

    this.crdUrl = crdUrl;
    this.crdFingerprint = crdFingerprint;
    this.audioUrl = audioUrl;
    this.audioFingerprint = audioFingerprint;
    // Loading starts here, so every field above must be assigned before this call.
    loadLesson();
  }

  public void setSource(ActivityUtils.LessonListMode source) {
    this.source = source;
  }

  public void onLessonUpdated(LessonStore.LessonData lessonData) {
    // The controller refreshes only when the state reports that the new data changed something.
    if (marqueeState.update(lessonData)) {
      controller.onLessonDataUpdated();
    }
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_marquee, container, false);
    marqueeContainer = (MarqueeContainer) rootView.findViewById(R.id.marquee_container);
    marqueeState = new MarqueeState();
    translationView = (MarqueeTranslationView) rootView.findViewById(R.id.marquee_translation_view);
    dictionaryView = (MarqueeDictionaryView) rootView.findViewById(R.id.marquee_dictionary_view);
    controlBar = (MarqueeControlBar) rootView.findViewById(R.id.marquee_control_bar);
    coverView = (WindowedCoverView) rootView.findViewById(R.id.cover_view);
    contextMenuView = (ContextMenuView) rootView.findViewById(R.id.context_menu_view);
    contextMenuContainer = (FrameLayout) rootView.findViewById(R.id.context_menu_container);

    if (savedInstanceState != null) {
      wordIndex = savedInstanceState.getInt("wordIndex", -1);
    }

    // Stays up until the document parses, or until showCrdErrorDialog replaces it.
    showLoadingDialog();

    return rootView;
  }

  private void downloadAudio(LessonStore.LessonData lessonData) {
    controller.onAudioDownloadStarted();
    // Kept in a field so the fragment holds a strong reference to the listener for as long as it
    // lives.
    audioListener = new AudioDownloader.AudioDownloadListener() {
      @Override
      public void onLessonLoaded(LessonStore.LessonData data) {
        onLessonDataLoaded(data);
      }

      @Override
      public void onDownloadResult(boolean success) {
        onAudioDownloadFinished(success);
      }

      @Override
      public void onDownloadProgress(float progress) {
        // Progress that arrives after p() becomes null is ignored.
        if (p() == null) {
          return;
        }
        controller.setDownloadProgress(progress);
      }
    };
    AudioCache.download(audioUrl, lessonData, audioListener);
  }

  private void loadMarqueeDocument(final String crdData) {
    documentCallback = new MarqueeDocument.DocumentCallback() {
      @Override
      public void onDocumentLoaded(final MarqueeDocument document) {
        if (p() == null) {
          return;
        }
        // A null document means the CRD text could not be parsed, which leads to the invalid-data
        // dialog.
        if (document != null) {
          dismissLoadingDialog();
          // The parsed document receives the metadata that came from the intent rather than from
          // the CRD.
          document.documentId = documentId;
          document.title = documentTitle;
          document.level = documentLevel;

          WordStore wordStore = WordStore.getInstance(p());
          boolean hqDevice = DeviceUtils.isHighEndDevice(p());

          controller = new MarqueeController(p(), document, marqueeContainer, marqueeState,
              translationView, dictionaryView, controlBar, wordStore, wordIndex, hqDevice);
          controller.setViewListener(MarqueeActivityFragment.this);

          boolean autoStart = isAutoStartEnabled();
          // With auto-start on, missing audio is downloaded at once; otherwise the controller
          // shows it as not downloaded.
          loadLessonAudio(autoStart);
        } else {
          showCrdErrorDialog(false);
        }
      }
    };
    MarqueeDocument.parse(crdData, isAlternateCharacterSet(), documentCallback);
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public void requestAudioDownload() {
    // Skipped while a download for this URL is running, so repeated taps cannot start a second
    // one.
    if (!AudioCache.isDownloading(audioUrl)) {
      loadLessonAudio(true);
    }
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public void showDialog(DialogFragment dialogFragment) {
    dialogFragment.a(u(), null);
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public void revealCover(Rect windowRect) {
    int[] location = new int[2];
    coverView.getLocationOnScreen(location);
    // Converts the screen-space rect into the cover's own coordinates; for example, a rect whose
    // left is 300 over a cover at screen x 100 becomes left 200.
    windowRect.offset(-location[0], -location[1]);
    coverView.setWindowRect(windowRect);

    fadeContextMenu(true);
  }

  public void fadeContextMenu(boolean show) {
    if (show) {
      // The fade-in starts from alpha 0 before the view is made visible, so the menu never flashes
      // at full opacity.
      contextMenuContainer.setAlpha(0f);
      contextMenuContainer.setVisibility(View.VISIBLE);
      contextMenuContainer.animate().alpha(1f).setDuration(150).setListener(
          new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              contextMenuContainer.setAlpha(1f);
            }
          });
    } else {
      // The container is set to GONE only when the fade-out ends. Each animate() call sets a new
      // listener on the view's shared animator, so a fade-in started midway replaces this listener
      // and the hide never runs.
      contextMenuContainer.animate().alpha(0f).setDuration(150).setListener(
          new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              contextMenuContainer.setVisibility(View.GONE);
            }
          });
    }
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public void setContextMenuHidden(boolean hidden) {
    // Visibility changes only when it differs from the requested state.
    if (hidden && contextMenuView.getVisibility() != View.GONE) {
      contextMenuView.setVisibility(View.GONE);
    } else if (!hidden && contextMenuView.getVisibility() != View.VISIBLE) {
      contextMenuView.setVisibility(View.VISIBLE);
    }
  }

  /** Inherited from {@link MarqueeController.ViewListener}. */
  @Override
  public ContextMenuView getContextMenu(int[] containerLoc) {
    if (containerLoc != null) {
      // Fills containerLoc with the cover's screen origin, the same origin revealCover subtracts.
      coverView.getLocationOnScreen(containerLoc);
    }
    return contextMenuView;
  }
}
