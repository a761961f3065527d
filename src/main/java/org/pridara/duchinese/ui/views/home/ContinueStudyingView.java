/*
 * A card that shows one document's cover, level, title, synopsis and locked state, together with a
 * continue button, progress and duration texts and a progress overlay. onFinishInflate looks up
 * every child view and binds the click handlers. It must therefore finish before setupWithLesson,
 * which dereferences those fields. setupWithLesson fills the level, title, synopsis, locked badge
 * and cover image from the given ListDocument and clears any collection held before.
 */
package org.pridara.duchinese.ui.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.content2.ViewUtils;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.ui.views.common.ProgressBar;
import org.pridara.duchinese.ui.views.common.TapToExpandView;

public class ContinueStudyingView extends ConstraintLayout {

  /**
   * Callbacks for a tap on a lesson or on a course.
   */
  public interface ContinueStudyingListener {
    void onLessonClicked(JsonLesson lesson);
    void onCourseClicked(JsonCourse course);
  }

  private ImageView coverImage;
  private TextView levelText;
  private TextView titleText;
  private View lockedBadge;
  private TapToExpandView synopsisView;

  private View continueButton;
  private TextView progressText;
  private TextView durationText;
  private TextView sectionText;

  private View overlayView;
  private TextView percentText;
  private ProgressBar progressBar;

  /**
   * The document last passed to setupWithLesson, or null until that first call.
   */
  private ListDocument document;

  @SuppressWarnings("unused")
  private CRCollection collection;

  public ContinueStudyingView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ContinueStudyingView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    coverImage = findViewById(R.id.cover_image);
    levelText = findViewById(R.id.tv_level);
    titleText = findViewById(R.id.tv_title);
    lockedBadge = findViewById(R.id.locked_image);
    synopsisView = findViewById(R.id.synopsis_view);

    continueButton = findViewById(R.id.continue_button);
    progressText = findViewById(R.id.tv_progress);
    durationText = findViewById(R.id.tv_duration);
    sectionText = findViewById(R.id.tv_section);

    overlayView = findViewById(R.id.overlay_view);
    percentText = findViewById(R.id.tv_percent);
    progressBar = findViewById(R.id.progress_bar);

    // Bind buttons
    findViewById(R.id.details_layout).setOnClickListener(this::onPrimaryButtonClick);
    // The details area and the continue button must exist in the layout, since their lookups are
    // used without a null check.
    continueButton.setOnClickListener(this::onContinueClick);

    // The dismiss and skip buttons are optional, so layouts without them still inflate, and only
    // the buttons that are found get handlers.
    View dismissButton = findViewById(R.id.dismiss_button);
    if (dismissButton != null)
      dismissButton.setOnClickListener(this::onDismissClick);

    View skipButton = findViewById(R.id.skip_button);
    if (skipButton != null)
      skipButton.setOnClickListener(this::onSkipClick);
  }

  public void setupWithLesson(ListDocument document) {
    this.document = document;
    // Showing a single document drops any collection held from before.
    this.collection = null;

    levelText.setText(document.getLevel());
    // The level text is tinted with the document's own colour, resolved against this view's
    // context.
    levelText.setTextColor(document.getColor(getContext()));

    titleText.setText(document.getTitle());
    synopsisView.setText(document.getSynopsis());
    // GONE rather than INVISIBLE, so the badge takes up no space when the document is not locked.
    lockedBadge.setVisibility(document.isLocked() ? View.VISIBLE : View.GONE);

    // The cover is loaded through ViewUtils.loadImageFromCacheOrUrl with the large image URL and
    // the document identifier.
    ViewUtils.loadImageFromCacheOrUrl(coverImage, document.getLargeImageUrl(),
        document.getIdentifier(), getContext());
  }

  public void setListener(ContinueStudyingListener listener) {
  }

  private void onPrimaryButtonClick(View view) {
    throw null;
  }

  private void onContinueClick(View view) {
    throw null;
  }

  private void onDismissClick(View view) {
    throw null;
  }

  private void onSkipClick(View view) {
    throw null;
  }
}
