package app.route

import Da.F_2

/**
 * All three methods lock this instance, so one shared set serves callers on any thread.
 */
class RouteDatabase {
    private val failedRoutes = LinkedHashSet<F_2>()

    @Synchronized
    fun forget(route: F_2) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailure(failedRoute: F_2) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailed(route: F_2): Boolean {
        return failedRoutes.contains(route)
    }
}
