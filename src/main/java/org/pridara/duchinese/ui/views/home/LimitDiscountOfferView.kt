/*
 * Banner that counts down the time left on a cached introductory offer and reports taps and expiry
 * to an OfferListener. Each tick reads the offer fresh from IntroductoryOfferCache, writes the
 * formatted time and posts the next tick one second later on a main-looper handler. start and stop
 * control that chain of ticks, and inflation starts it once.
 */
package org.pridara.duchinese.ui.views.home

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.cache.IntroductoryOfferCache
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.JsonIntroductoryOffer

class LimitDiscountOfferView : LinearLayout {

    interface OfferListener {
        fun onOfferTapped(view: LimitDiscountOfferView)
        fun onOfferExpired(view: LimitDiscountOfferView)
    }

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var mRemainingTimeTextView: TextView
    private var listener: OfferListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Takes seconds. 3725 gives hours 1, minutes 2 and seconds 5, printed "01:02:05"; 125 gives
     * "02:05"; 45 gives "00:45"; zero gives "00:00".
     */
    private fun formatRemainingTime(remainingTime: Long): String {
        val secondsPerMinute = 60L
        val seconds = remainingTime % secondsPerMinute
        val minutes = (remainingTime / secondsPerMinute) % 60
        val hours = (remainingTime / (secondsPerMinute * 60)) % 24

        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else if (minutes > 0) {
            String.format("%02d:%02d", minutes, seconds)
        } else if (seconds > 0) {
            String.format("00:%02d", seconds)
        } else {
            "00:00"
        }
    }

    private fun onOfferClicked(view: View) {
        listener?.onOfferTapped(this)
    }

    private val mDiscountOffer: JsonIntroductoryOffer?
        get() {
            return IntroductoryOfferCache.getInstance(context).readOffer()
        }

    private fun updateCountdown() {
        val offer = mDiscountOffer
        // A missing offer ends the chain without calling the listener.
        if (offer != null) {
            val remainingTime = offer.remainingTime
            if (remainingTime > 0) {
                mRemainingTimeTextView.text = formatRemainingTime(remainingTime)
                handler.postDelayed({ updateCountdown() }, 1000)
            } else {
                // No further tick is posted, so the listener hears of expiry once per started
                // chain.
                listener?.onOfferExpired(this)
            }
        }
    }

    fun setListener(listener: OfferListener) {
        this.listener = listener
    }

    fun start() {
        // Clearing pending ticks first keeps two chains from running and updating the text twice a
        // second.
        stop()
        updateCountdown()
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }

    val hasActiveOffer: Boolean
        get() {
            val offer = mDiscountOffer
            return if (offer != null) {
                // Active only for a discount offer with time left, and only while the user is not
                // subscribed.
                offer.isDiscount && !UserManager.isSubscribed(context) && offer.remainingTime > 0
            } else {
                false
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mRemainingTimeTextView = findViewById(R.id.remaining_time)

        setOnClickListener { view -> onOfferClicked(view) }
        updateCountdown()
    }
}
