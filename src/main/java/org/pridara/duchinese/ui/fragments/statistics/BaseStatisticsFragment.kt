package org.pridara.duchinese.ui.fragments.statistics

import androidx.fragment.app.Fragment

// T is the type of data set the chart shows
abstract class BaseStatisticsFragment<T : Any> : Fragment()
