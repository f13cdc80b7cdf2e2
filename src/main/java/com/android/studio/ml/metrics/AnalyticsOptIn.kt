package com.android.studio.ml.metrics

import com.android.tools.analytics.AnalyticsSettings

/** Whether the user agreed to share usage statistics with the IDE. */
fun isAnalyticsOptedIn(): Boolean = AnalyticsSettings.optedIn
