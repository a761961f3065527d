/*
 * Runnable, posted to the main thread, that shows the subscription fragment using the activity and
 * subscription held by its VerificationListener.
 */
package org.pridara.duchinese.views;

class MainThreadSubscriptionTask implements Runnable {
    final VerificationListener verificationListener;

    MainThreadSubscriptionTask(VerificationListener verificationListener) {
        this.verificationListener = verificationListener;
    }

    @Override
    public void run() {
        verificationListener.activity.showSubscriptionFragment(verificationListener.subscription);
    }
}
