/*
 * Shows a font choice as an icon with an optional lock badge and separate idle and downloading
 * sub-views, all inflated from view_button_font into this ConstraintLayout. XML attributes can
 * supply the icon drawable and an initial state. After that, callers drive the button through
 * select, deselect, setState and setImageSrc. Every state change goes through setupViewWithState,
 * which derives child visibility and the selected flag from the one ImageState held in
 * currentState.
 */
package org.pridara.duchinese.ui.views.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ui.image.ImageState
import org.pridara.duchinese.R

class FontButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var lockIcon: ImageView? = null
    private var icon: ImageView? = null
    private var idleView: View? = null
    private var downloadingView: View? = null
    /**
     * Single source of truth for the button's state; the child views only reflect it, and the
     * state property returns it unchanged.
     */
    private var currentState = ImageState.IDLE

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // Inflation has to come before the findViewById calls and before attributes are applied,
        // or the lookups return null and the safe calls below do nothing.
        inflate(context, R.layout.view_button_font, this)
        lockIcon = findViewById(R.id.lockIcon)
        icon = findViewById(R.id.icon)
        idleView = findViewById(R.id.idleState)
        downloadingView = findViewById(R.id.downloadingState)
        val options = context.obtainStyledAttributes(attrs, R.styleable.FontButton)
        try {
            val selectedSrc = options.getResourceId(R.styleable.FontButton_selectedSrc, 0)
            if (selectedSrc != 0) {
                setImageResourceId(selectedSrc)
            }

            val statesValues = ImageState.entries.toTypedArray()
            val currentStateOrdinal = options.getInt(R.styleable.FontButton_status, 0)
            // An ordinal of 0, a negative one, or one past the end of the enum leaves currentState
            // at its initial value and skips setupViewWithState, so child visibility stays as the
            // layout declares it.
            if (currentStateOrdinal > 0 && currentStateOrdinal < statesValues.size) {
                val state = statesValues[currentStateOrdinal]
                currentState = state
                setupViewWithState(state)
            }
        } finally {
            options.recycle()
        }
    }

    private fun setImageResourceId(@DrawableRes resId: Int) {
        if (resId != 0) {
            val drawable = ContextCompat.getDrawable(context, resId)
            icon?.setImageDrawable(drawable)
        }
    }

    private fun setupViewWithState(state: ImageState) {
        lockIcon?.visibility = if (state == ImageState.LOCKED) VISIBLE else GONE
        // The idle view shows for every state except DOWNLOADING, including LOCKED and SELECTED;
        // only the selected flag tells SELECTED apart from IDLE.
        idleView?.visibility = if (state != ImageState.DOWNLOADING) VISIBLE else GONE
        downloadingView?.visibility = if (state == ImageState.DOWNLOADING) VISIBLE else GONE
        isSelected = state == ImageState.SELECTED
    }

    fun select() {
        // LOCKED and already SELECTED buttons are left untouched, so selecting a locked font has
        // no visible effect.
        if (currentState == ImageState.IDLE || currentState == ImageState.DOWNLOADING) {
            currentState = ImageState.SELECTED
            setupViewWithState(currentState)
            invalidate()
            requestLayout()
        }
    }

    fun deselect() {
        // Only IDLE and SELECTED go back to IDLE; a DOWNLOADING or LOCKED button keeps its state,
        // unlike select, which accepts DOWNLOADING.
        if (currentState == ImageState.IDLE || currentState == ImageState.SELECTED) {
            currentState = ImageState.IDLE
            setupViewWithState(currentState)
            invalidate()
            requestLayout()
        }
    }

    val state: ImageState
        get() = currentState

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Child lookups first happen right after inflation in the constructor, so state applied
        // from attributes reaches the child views; they are repeated here after XML inflation.
        lockIcon = findViewById(R.id.lockIcon)
        icon = findViewById(R.id.icon)
        idleView = findViewById(R.id.idleState)
        downloadingView = findViewById(R.id.downloadingState)
    }

    fun setImageSrc(@DrawableRes drawableResId: Int) {
        setImageResourceId(drawableResId)
        invalidate()
        requestLayout()
    }

    fun setState(state: ImageState) {
        // Unlike select and deselect, this applies any state with no transition check.
        currentState = state
        setupViewWithState(state)
        invalidate()
        requestLayout()
    }
}
