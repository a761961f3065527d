/*
 * Lists the three lesson-list subpages and maps each one to its fetch endpoint, icon drawable and
 * display title. Each mapping is an exhaustive when expression with no else branch, so a new entry
 * will not compile until every mapping handles it.
 */
package org.pridara.duchinese.models

import org.pridara.duchinese.R
import org.pridara.duchinese.services.lessons.ReadContentCachedFetchService

/**
 * Subpage types for lesson list navigation.
 */
enum class SubpageType {
    STORIES,
    ARTICLES,
    COURSES;

    /** Derived endpoint for fetch calls. */
    val fetchEndpoint: ReadContentCachedFetchService.Endpoint
        get() = when (this) {
            // Each subpage uses the fetch endpoint of the same name.
            STORIES -> ReadContentCachedFetchService.Endpoint.STORIES
            ARTICLES -> ReadContentCachedFetchService.Endpoint.ARTICLES
            COURSES -> ReadContentCachedFetchService.Endpoint.COURSES
        }

    /** Icon resource. */
    val imageRes: Int
        get() = when (this) {
            STORIES -> R.drawable.ic_action_stories
            ARTICLES -> R.drawable.ic_action_articles
            COURSES -> R.drawable.ic_action_courses
        }

    /** Human-readable title for display. */
    val title: String
        get() = when (this) {
            // Titles are fixed English strings, while icons come from resources.
            STORIES -> "Stories"
            ARTICLES -> "Articles"
            COURSES -> "Courses"
        }
}
