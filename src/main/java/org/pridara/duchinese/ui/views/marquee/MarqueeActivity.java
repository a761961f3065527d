/*
 * Hosts the marquee reader fragment declared in the layout and passes it everything from the
 * launching intent: document id, title, level, content and audio URLs with fingerprints, the
 * source, and any reading list held in the session store. When the activity finishes, the
 * fragment's audio position, playback speed and play state are written back into that same intent
 * and returned as the result, so the caller can resume playback where the reader stopped. Open
 * settings and the timing counters are applied only on a fresh start, not when the activity is
 * recreated from saved state.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.content2.Source;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.DocumentOpenSettings;
import org.pridara.duchinese.models.json.ReadingList;
import org.pridara.duchinese.services.media.PlaybackSpeed;
import org.pridara.duchinese.services.storage.SessionStore;

/**
 * An activity which hosts MarqueeActivityFragment.
 */
public class MarqueeActivity extends AppCompatActivity {
  /**
   * Static, so it outlives any one instance; onDestroy dismisses and clears it.
   */
  private static AlertDialog progressDialog;

  private ReadingList readingList;

  private String documentId;
  private String documentLevel;
  private boolean skipReplaceParent;
  private Source source;
  private DocumentOpenSettings openSettings;

  /**
   * Static timing counters, reset in onCreate only when there is no saved state.
   */
  private static Long startNanos = 0L;
  private static Long accumulatedTime = 0L;

  @Override
  public void finish() {
    // The launching intent is reused as the result data, so the result carries the original extras
    // plus the playback extras added below.
    Intent data = getIntent();
    MarqueeActivityFragment fragment =
        (MarqueeActivityFragment) getSupportFragmentManager().findFragmentById(R.id.marqueeFragment);
    if (fragment != null) {
      int audioPosition = fragment.getAudioPosition();
      // A position of 0 is not written, so the caller gets no start time at all rather than an
      // explicit zero.
      if (audioPosition > 0) {
        data.putExtra("org.pridara.duchinese.EXTRA_START_TIME", (long) audioPosition);
      }

      PlaybackSpeed speed = fragment.getPlaybackSpeed();
      if (speed != null) {
        data.putExtra("org.pridara.duchinese.EXTRA_START_SPEED", speed);
      }

      boolean playing = fragment.isAudioPlaying();
      // At or past the end, autoplay is forced off; for example position 60000 with duration 60000
      // returns false, so a finished track is not restarted.
      if (audioPosition >= fragment.getAudioDuration()) {
        playing = false;
      }
      data.putExtra("org.pridara.duchinese.EXTRA_AUTOPLAY", playing);
    }

    setResult(RESULT_OK, data);
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = this.getWindow();
    window.setNavigationBarColor(getResources().getColor(R.color.light_text_color));

    setContentView(R.layout.activity_marquee);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent intent = getIntent();
    documentId = intent.getStringExtra("org.pridara.duchinese.DOCUMENT_ID");
    String title = intent.getStringExtra("org.pridara.duchinese.DOCUMENT_TITLE");
    documentLevel = intent.getStringExtra("org.pridara.duchinese.DOCUMENT_LEVEL");

    String crdUrl = intent.getStringExtra("org.pridara.duchinese.CRD_URL");
    String crdFingerprint = intent.getStringExtra("org.pridara.duchinese.CRD_FINGERPRINT");
    String audioUrl = intent.getStringExtra("org.pridara.duchinese.AUDIO_URL");
    String audioFingerprint = intent.getStringExtra("org.pridara.duchinese.AUDIO_FINGERPRINT");

    // The fragment comes from the layout inflated above and is used without a null check, so
    // activity_marquee must declare marqueeFragment.
    MarqueeActivityFragment fragment =
        (MarqueeActivityFragment) getSupportFragmentManager().
            findFragmentById(R.id.marqueeFragment);
    fragment.initDocument(documentId, title, documentLevel, crdUrl, crdFingerprint, audioUrl,
        audioFingerprint);

    source = intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
    if (source != null) {
      fragment.setOpenSource(source);
    }

    if (title != null && getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }

    skipReplaceParent =
        intent.getBooleanExtra("org.pridara.duchinese.EXTRA_SKIP_REPLACE_PARENT", false);

    readingList = (ReadingList) SessionStore.getInstance(this).
        load(SessionStore.Entry.ReadingList);
    if (readingList != null) {
      fragment.setReadingList(readingList);
    }

    // A null bundle means first creation; on recreation the open settings are not reapplied and
    // the static timers keep their values.
    if (savedInstanceState == null) {
      openSettings = intent.getParcelableExtra("org.pridara.duchinese.OPEN_SETTINGS");
      if (openSettings != null) {
        fragment.setOpenSettings(openSettings);
      }

      accumulatedTime = 0L;
      startNanos = System.nanoTime();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
