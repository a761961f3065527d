/*
 * Keeps a set of routes that failed, shared across threads: every method locks the instance, and
 * recording a route twice keeps one entry.
 */
package app.route

import okhttp3.Route

class RouteDatabase {
    private val failedRoutes = LinkedHashSet<Route>()

    @Synchronized
    fun forget(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailure(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailed(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
