/*
 * Hosts the lesson reading screen. On creation it loads a font asset into a shared static field
 * and keeps the screen on. It then reads the lesson's id, title, level, CRD and audio URLs and
 * fingerprints from the launching intent and hands them to the fragment found in its layout, which
 * starts loading at once. Each resume records a nanoTime stamp. finish reports RESULT_OK with the
 * launching intent only when more than a minute has passed since the latest resume.
 */
package org.pridara.duchinese.marquee;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.util.ActivityUtils;

public class MarqueeActivity extends AppCompatActivity {
  /**
   * Reassigned on every onCreate, so all holders of this static see the most recently loaded
   * typeface.
   */
  public static Typeface notoSansTypeface;
  private Long resumeTimeNanos;

  @Override
  public void finish() {
    long countedNanos = System.nanoTime() - resumeTimeNanos;
    // 60000000000 ns is 60 s: a visit resumed 75 s ago gives 75000000000, which exceeds it, so
    // RESULT_OK is set; a 30 s visit leaves the default result untouched.
    if (countedNanos > 60000000000L) {
      setResult(RESULT_OK, getIntent());
    }
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    notoSansTypeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.ttf");
    setContentView(R.layout.activity_marquee);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent intent = getIntent();
    String lessonId = intent.getStringExtra("org.pridara.duchinese.DOCUMENT_ID");
    String lessonTitle = intent.getStringExtra("org.pridara.duchinese.DOCUMENT_TITLE");
    String lessonLevel = intent.getStringExtra("org.pridara.duchinese.DOCUMENT_LEVEL");
    String crdUrl = intent.getStringExtra("org.pridara.duchinese.CRD_URL");
    String crdFingerprint = intent.getStringExtra("org.pridara.duchinese.CRD_FINGERPRINT");
    String audioUrl = intent.getStringExtra("org.pridara.duchinese.AUDIO_URL");
    String audioFingerprint = intent.getStringExtra("org.pridara.duchinese.AUDIO_FINGERPRINT");

    // The fragment must already exist in the inflated layout here, and setDocument immediately
    // triggers the lesson load.
    MarqueeActivityFragment fragment =
        (MarqueeActivityFragment) j().a(R.id.fragment);
    fragment.setDocument(lessonId, lessonTitle, lessonLevel, crdUrl, crdFingerprint, audioUrl, audioFingerprint);
    ActivityUtils.LessonListMode source =
        intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
    // The source extra is optional; without it the fragment keeps its DEFAULT list mode.
    if (source != null) {
      fragment.setSource(source);
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
    // Reset on every resume, so the time counted in finish runs from the latest resume, not from
    // creation.
    resumeTimeNanos = System.nanoTime();
  }
}
