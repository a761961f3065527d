/*
 * Converts camelCase to snake_case: "userID name" becomes "user_ID_name", then "user_id_name".
 */
package app.content2

object CaseConverter {

    @JvmStatic
    fun camelCaseToSnakeCase(string: String): String {
        val pattern = "([a-z])([A-Z]+)"
        val replacement = "$1_$2"
        return string.replace(Regex(pattern), replacement)
            .replace(" ", "_")
            .lowercase()
    }
}
