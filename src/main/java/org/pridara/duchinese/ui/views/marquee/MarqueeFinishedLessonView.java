/*
 * An end-of-lesson panel whose two buttons report the reader's choice to a FinishedLessonListener.
 * setLessonStudied swaps the status text and also decides which callback the action button fires.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;

public class MarqueeFinishedLessonView extends FrameLayout {
    private View dismissButton;
    private View actionButton;
    private TextView statusText;

    public interface FinishedLessonListener {
        void onRepeat();
        void onDismiss();
        void onStudy();
    }

    private FinishedLessonListener listener;
    /**
     * False until setLessonStudied is called; true makes the action button call onRepeat, false
     * makes it call onStudy.
     */
    private boolean lessonStudied = false;

    public MarqueeFinishedLessonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A click on this button reports onDismiss.
        dismissButton = findViewById(R.id.finished_repeat_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        actionButton = findViewById(R.id.finished_study_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (lessonStudied) {
                        listener.onRepeat();
                    } else {
                        listener.onStudy();
                    }
                }
            }
        });

        statusText = findViewById(R.id.finished_status_message);
    }

    /**
     * onFinishInflate must have run first, because statusText is looked up there.
     */
    public void setLessonStudied(boolean lessonStudied) {
        this.lessonStudied = lessonStudied;
        statusText.setText(lessonStudied ? 2131951980 : 2131951981);
    }

    public void setListener(FinishedLessonListener listener) {
        this.listener = listener;
    }

}
