/*
 * Maps four app notification kinds to HomeFragment handlers for the NotificationObserver base,
 * which is given the same fragment.
 */
package org.pridara.duchinese.ui.fragments.home

import app.notifications.Notification2
import notifications.NotificationObserver

class HomeActionsProvider(private val homeFragment: HomeFragment) : NotificationObserver(homeFragment) {

    override fun getCallbacks(): Map<Notification2, () -> Unit> =
        mapOf(
            Notification2.UserChanged to {
                homeFragment.onUserChanged()
            },
            Notification2.EstimatedLevelChanged to {
                // A changed estimated level triggers a general reload.
                homeFragment.onReloadRequested()
            },
            Notification2.SubscriptionChanged to {
                homeFragment.onSubscriptionStatusChanged()
            },
            Notification2.UserDataSynced to {
                homeFragment.onStatisticsUpdated()
            }
        )
}
