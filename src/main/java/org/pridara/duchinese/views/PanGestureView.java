/*
 * A FrameLayout that detects a drag and reports it as a pan through an optional listener. It
 * intercepts a touch from its children once the finger has moved more than 6 dp from the down
 * point, and calls onPanStart at that moment. It then reports every later move and the final lift
 * or cancel as integer offsets from that same down point.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PanGestureView extends FrameLayout {

    public interface PanListener {

        public abstract void onPanStart();

        public abstract void onPan(int deltaX, int deltaY);

        public abstract void onPanEnd(int deltaX, int deltaY);

    }

    private PanListener panListener;
    /**
     * The down coordinates are recorded in onInterceptTouchEvent and are the origin for every
     * delta reported afterwards.
     */
    private float downX;
    private float downY;

    public PanGestureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PanListener getPanListener() {
        return panListener;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaX = event.getX() - downX;
                final float deltaY = event.getY() - downY;
                final float density = getResources().getDisplayMetrics().density;
                // Compares squared distances to avoid a square root. For example, at density 2 the
                // threshold is 12 px, so a move of (9, 9) gives 162 > 144 and starts the pan.
                final float movementThreshold = 6.0f * density;
                final float distanceSquared = deltaX * deltaX + deltaY * deltaY;
                if (distanceSquared > movementThreshold * movementThreshold) {
                    if (panListener != null) {
                        panListener.onPanStart();
                    }
                    // Returning true takes the gesture away from the children, so the later moves
                    // arrive in onTouchEvent.
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (panListener != null) {
                    // Offsets are truncated toward zero when converted to int.
                    panListener.onPanEnd((int) (event.getX() - downX), (int) (event.getY() - downY));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (panListener != null) {
                    panListener.onPan((int) (event.getX() - downX), (int) (event.getY() - downY));
                }
                return true;
        }
        // Every event is consumed.
        return true;
    }

    public void setPanListener(final PanListener panListener) {
        this.panListener = panListener;
    }
}
