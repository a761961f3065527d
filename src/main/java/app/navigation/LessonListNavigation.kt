/*
 * Registers the filtered lesson list destination and navigates to it by building a
 * FiltredLessonListRoute. Registration maps the route's Map<String, String> and Source arguments
 * to NavTypes encoders, which serializing the route needs, and sets slide transitions: forward
 * moves towards the start, pop towards the end.
 */
package app.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.content2.Source
import app.navtypes.NavTypes
import kotlin.reflect.typeOf

fun NavGraphBuilder.registerFilteredLessonListRoute() {
    composable<FiltredLessonListRoute>(
        typeMap = mapOf(
            typeOf<Map<String, String>>() to NavTypes.stringMapType(),
            typeOf<Source>() to NavTypes.sourceType(),
        ),
        enterTransition = EnterSlideStartTransition,
        exitTransition = ExitSlideStartTransition,
        popEnterTransition = EnterSlideEndTransition,
        popExitTransition = ExitSlideEndTransition,
        content = LessonListNavigationSingletons.filteredLessonListContent,
    )
}

fun NavController.navigateToFilteredLessonList(
    title: String,
    initialUrlPath: String?,
    sectionName: String,
    source: Source,
    initialParams: Map<String, Any> = emptyMap(),
) {
    // Every value is turned into a string, so mapOf("page" to 2) is sent as "page" to "2" and the
    // receiver sees only text.
    val params = initialParams.mapValues { (_, value) -> value.toString() }
    navigate(
        FiltredLessonListRoute(
            title = title,
            initialUrlPath = initialUrlPath,
            sectionName = sectionName,
            source = source,
            initialParams = params,
        )
    )
}
