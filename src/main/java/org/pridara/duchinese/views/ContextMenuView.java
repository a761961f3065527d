/*
 * Draws a single save button, an icon with a label, centered horizontally on a movable point, and
 * reports taps on it. The icon image depends on two states: selected, which means the word is
 * saved, and highlighted, which means a tracked point lies in the button's wedge. updateHighlight
 * and onTap share the same angular hit test. setPosition clears the highlight before redrawing.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import org.pridara.duchinese.R;

public class ContextMenuView extends View {
    public interface ContextMenuListener {
        public void onWordSaveChanged(boolean saved);
    }

    /**
     * updateIcon reloads this whenever the saved or highlighted state changes. onDraw needs it to
     * be non-null, which the constructor ensures.
     */
    private Bitmap icon;
    private final Paint textPaint;
    private final String label;
    private ContextMenuListener listener;
    private Point position = new Point();
    private boolean highlighted = false;

    public ContextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateIcon();
        textPaint = createTextPaint();
        label = getContext().getString(R.string.marquee_word_save_button);
    }

    private Paint createTextPaint() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    private void updateIcon() {
        // The highlighted image takes precedence over both saved states. Only when the button is
        // not highlighted does the saved state choose between the plain and the selected image.
        if (!isSelected()) {
            if (!highlighted) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.save_menu);
            } else {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.save_menu_highlighted);
            }
        } else {
            if (!highlighted) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.save_menu_selected);
            } else {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.save_menu_highlighted);
            }
        }
    }

    public void onTap(Point tapPoint) {
        if (this.getVisibility() != View.VISIBLE) {
            return;
        }

        if (isPointInButton(tapPoint) && listener != null) {
            // Passes the current saved state. This view does not flip that state itself;
            // setWordSaved does.
            listener.onWordSaveChanged(isWordSaved());
        }
    }

    public ContextMenuListener getListener() {
        return listener;
    }

    public Point getPosition() {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The icon's bottom sits 5 dp below the point, and the label is vertically centered 5 dp
        // above the icon's middle. Example: at density 2, an 80x60 icon at point (100,200) is
        // drawn from (60,150), and the label centers on y 170.
        canvas.drawBitmap(icon, position.x - icon.getWidth() / 2, position.y - icon.getHeight() + 5 * density, textPaint);
        canvas.drawText(label, position.x, position.y - icon.getHeight() / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    public void setListener(ContextMenuListener listener) {
        this.listener = listener;
    }

    public void setPosition(Point position) {
        // Keeps the caller's Point object, and getPosition returns that same object.
        this.position = position;
        if (highlighted) {
            highlighted = false;
            updateIcon();
        }
        invalidate();
    }

    public void setWordSaved(boolean wordSaved) {
        this.setSelected(wordSaved);
        updateIcon();
        invalidate();
    }

    public boolean isWordSaved() {
        return isSelected();
    }

    private boolean isPointInButton(Point point) {
        // Restricts the tappable area for the button to the upward wedge between 45 and 135
        // degrees around a point 16 pixels below the position of this view. Note that we flip the
        // y-axis here so that it points upwards, as in a Cartesian plane.
        int dx = point.x - position.x;
        int dy = point.y - position.y - 16;
        // Example with position (100,200): a tap at (100,150) gives dx 0, dy -66 and angle pi/2,
        // which is inside. A tap at (160,200) gives dx 60, dy -16 and an angle of about 0.26,
        // which is outside.
        double a = Math.atan2(-dy, dx);
        return (a > Math.PI * 0.25 && a < Math.PI * 0.75);
    }

    public void updateHighlight(Point point) {
        boolean point_in_button = isPointInButton(point);
        // Redraws only when the hit result flips, so repeated moves that stay inside or outside
        // the wedge cost nothing.
        if (point_in_button != highlighted) {
            highlighted = point_in_button;
            updateIcon();
            invalidate();
        }
    }
}
