/*
 * Shows a looping Lottie animation that fades in and out, along with a placeholder view.
 * onCreateView finds both views, makes the animation fully transparent, hides the placeholder and
 * registers colour overrides. showAnimation starts playback, hides the placeholder and fades the
 * animation in after a short delay. hideAnimation fades it out, stops playback at the end of the
 * fade and then calls the callback. Calls on the views do nothing before onCreateView, but both
 * show and hide read resources, so they need the fragment to be attached.
 */
package app.richtext

import org.pridara.duchinese.R
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import androidx.fragment.app.Fragment
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.LottieAnimationView

class LoadingFragment : Fragment() {
    private var placeholderView: View? = null
    private var animationView: LottieAnimationView? = null

    private fun setupAnimation() {
        animationView?.apply {
            repeatCount = LottieDrawable.INFINITE
            repeatMode = LottieDrawable.RESTART
            speed = 1.0f
            // The overrides are added only after the composition has loaded. Each value callback
            // replaces the fill colour of the layer at its key path with the value its local
            // function returns.
            addLottieOnCompositionLoadedListener { composition ->
                fun backgroundFill(_frameInfo: LottieFrameInfo<Int>): Int {
                    return 0
                }
                animationView?.addValueCallback(
                        KeyPath("bk", "Rectangle 1", "Fill 1"),
                        LottieProperty.COLOR,
                        ::backgroundFill
                )
                fun bookFill(_frameInfo: LottieFrameInfo<Int>): Int {
                    return 0
                }
                animationView?.addValueCallback(
                        KeyPath("book", "bk", "Rectangle 1", "Fill 1"),
                        LottieProperty.COLOR,
                        ::bookFill
                )
            }
        }
    }

    fun showAnimation() {
        animationView?.apply {
            visibility = View.VISIBLE
            playAnimation()
        }
        placeholderView?.visibility = View.GONE
        // The fade waits for the platform's short animation time and lasts for its long animation
        // time.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        val longAnimTime = resources.getInteger(android.R.integer.config_longAnimTime)
        animationView?.animate()
                ?.alpha(1.0f)
                ?.setStartDelay(shortAnimTime.toLong())
                ?.setDuration(longAnimTime.toLong())
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(null)
    }

    fun showPlaceholder() {
        placeholderView?.visibility = View.VISIBLE
    }

    fun hideAnimation(onHidden: (() -> Unit)?) {
        // If nothing is playing, the callback runs at once and there is no fade. A null callback
        // is allowed.
        if (animationView?.isAnimating != true) {
            onHidden?.invoke()
            return
        }

        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        animationView?.animate()
                ?.alpha(0.0f)
                ?.setStartDelay(0)
                ?.setDuration(shortAnimTime.toLong())
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Playback stops only after the fade ends, so the animation keeps moving
                        // while it fades out.
                        animationView?.cancelAnimation()
                        onHidden?.invoke()
                    }
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_loading, container, false)
        animationView = view.findViewById(R.id.animation)
        placeholderView = view.findViewById(R.id.loadingPlaceholder)
        // Starting fully transparent is what lets the first showAnimation fade the animation in.
        animationView?.alpha = 0f
        placeholderView?.visibility = View.GONE
        setupAnimation()
        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment [LoadingFragment].
         */
        @JvmStatic fun newInstance(): LoadingFragment {
            // Needs no arguments, because all the state comes from the inflated views.
            return LoadingFragment()
        }
    }
}
