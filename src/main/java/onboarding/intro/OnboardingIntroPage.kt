/*
 * Lists the intro slides; declaration order sets their order in the pager.
 */
package onboarding.intro

enum class OnboardingIntroPage {
    BIG_LIBRARY,
    BUILT_IN_DICTIONARY,
    AUDIOBOOK_MODE,
    EXPAND_VOCABULARY,
}
