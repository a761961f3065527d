/*
 * Receives the end of a subscription's verification, which can arrive off the main thread. It
 * posts a MainThreadSubscriptionTask so the activity shows its subscription fragment on the main
 * thread.
 */
package org.pridara.duchinese.views;

import android.os.Handler;
import android.os.Looper;

import org.pridara.duchinese.billing.Subscription;

class VerificationListener implements Subscription.VerificationCallback {
    final SubscriptionActivity activity;
    final Subscription subscription;

    VerificationListener(SubscriptionActivity activity, Subscription subscription) {
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void onVerificationDone() {
        // A handler on the main looper, so posting works from whatever thread calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new MainThreadSubscriptionTask(this));
    }

}
