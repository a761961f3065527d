/*
 * Paints a cover over the whole view with a vertical gradient that is solid cover color at the
 * window rectangle's top and bottom and transparent between them, so content shows through that
 * band. The view starts at alpha 0, and setWindowRect rebuilds the shader and redraws.
 */
package org.pridara.duchinese.ui.views;

import ui.ColorResolver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import org.pridara.duchinese.R;

public class WindowedCoverView extends View {

	private Paint paint = new Paint();
	private Rect windowRect = new Rect();
	
	public WindowedCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Stops forced dark mode from changing the resolved cover color.
			setForceDarkAllowed(false);
		}
		setAlpha(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth(), getHeight(), paint);
	}

	public Rect getWindowRect() {
		return windowRect;
	}

	public void setWindowRect(Rect rect) {
		// The rectangle is stored, not copied, so changing it later, or the object getWindowRect
		// returns, has no effect until setWindowRect is called again.
		windowRect = rect;
		updateGradient();
		invalidate();
	}

	private void updateGradient() {
		@ColorInt int coverColor = ColorResolver.resolveColor(getContext(), R.attr.UniformCoverColorAttr);

		@ColorInt int transparent = Color.TRANSPARENT;

		// For a window from top 100 to bottom 300, the paint is solid at 100, clear from 120 to
		// 280 and solid again at 300, and CLAMP keeps it solid above 100 and below 300.
		LinearGradient gradient = new LinearGradient(0, windowRect.top, 0, windowRect.bottom, new int[] {coverColor, transparent, transparent, coverColor}, new float[] {0, 0.1f, 0.9f, 1}, Shader.TileMode.CLAMP);

		paint.setShader(gradient);
	}
}
