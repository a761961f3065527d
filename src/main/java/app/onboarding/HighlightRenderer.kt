package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.dictionary.views.AppTheme
import onboarding.intro.SlideView

/**
 * The introduction's first step (Step.ONBOARDING, under the name the pager adapter gives it): the
 * intro slides, whose start button moves on to the level step.
 */
class HighlightRenderer : OnboardingStepFragment() {

    override fun onPageChanged() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    SlideView(onContinue = { goNext() })
                }
            }
        }
}
