package onboarding.intro

import app.content2.Analytics
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives pager page indices; every emitted value is logged as one swipe event.
 */
internal object PageNumberLogger : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Pager pages are zero-based, slides are reported starting at 1.
        val slideNumber = value + 1
        Analytics.logIntroductionSlideSwiped(slideNumber.toString())
    }
}
