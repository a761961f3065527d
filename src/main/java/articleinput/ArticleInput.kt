package articleinput

/**
 * What GuideArticleActivity loads: an article by its entry id or by its slug.
 */
sealed class ArticleInput

data class ArticleIdInput(val id: String) : ArticleInput()

data class ArticleSlugInput(val slug: String) : ArticleInput()
