/*
 * Builds per-author links: light and dark webp images under ApiClient.baseUrl, which is joined
 * without a separator and so needs its trailing slash, and an author page on a fixed host.
 */
package app.content2

import app.net.ApiClient

object AuthorImageUrls {

    fun authorImageUrl(author: String): String {
        return ApiClient.baseUrl + "images/app/author_$author.webp"
    }

    fun authorDarkImageUrl(author: String): String {
        return ApiClient.baseUrl + "images/app/author_$author-dark.webp"
    }

    fun authorPageUrl(author: String): String {
        return "https://storyapp.example/l/$author"
    }

}
