/*
 * Turns two event sources into calls on IntroOfferFragment: NotificationCenter's event flow,
 * collected in the fragment's lifecycleScope, and a local "ReceiptVerified" broadcast receiver.
 * startObserving sets both up and stopObserving tears both down, so the two calls are meant to be
 * paired.
 */
package app.onboarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.notifications.Notification2
import app.notifications.NotificationCenter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tells the registration step what it waits for: the introductory offer arriving, the user's
 * registration finishing, and MainActivity's "ReceiptVerified" broadcast once the store's receipts
 * are checked.
 */
class IntroOfferObserver(private val fragment: IntroOfferFragment) {

    /**
     * Non-null only while observing.
     */
    private var job: Job? = null
    /**
     * Kept so stopObserving unregisters only a receiver that was actually registered.
     */
    private var broadcasts: LocalBroadcastManager? = null

    private val receiptReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            fragment.onSubscriptionChecked()
        }
    }

    fun startObserving() {
        // Clears any earlier setup, so calling startObserving twice neither collects twice nor
        // registers the receiver twice.
        stopObserving()
        // Tied to the fragment's lifecycle, so collection also ends when the fragment is
        // destroyed.
        job = fragment.lifecycleScope.launch {
            NotificationCenter.events.collect {
                when (it) {
                    Notification2.IntroductoryOfferSynced -> fragment.onOfferLoaded()
                    Notification2.UserRegistrationFinished -> fragment.onRegistrationRetry()
                    else -> Unit
                }
            }
        }
        // requireContext throws when the fragment is detached, so this must run while it is
        // attached.
        broadcasts = LocalBroadcastManager.getInstance(fragment.requireContext()).also {
            it.registerReceiver(receiptReceiver, IntentFilter("ReceiptVerified"))
        }
    }

    fun stopObserving() {
        job?.cancel()
        job = null
        // Safe to call when not observing, since broadcasts is null then.
        broadcasts?.unregisterReceiver(receiptReceiver)
        broadcasts = null
    }
}
