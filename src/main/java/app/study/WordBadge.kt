/*
 * Lists word badge kinds and maps each one to an integer icon resource id through iconRes.
 */
package app.study

enum class WordBadge {
    COLLECTION,
    ONGOING_COLLECTION,
    PREMIUM,
    READ,
    LIMITED;

    val iconRes: Int
        get() = when (this) {
            COLLECTION -> 2131230858
            ONGOING_COLLECTION -> 2131230859
            PREMIUM -> 2131231234
            READ -> 2131230913
            LIMITED -> 2131230993
        }
}
