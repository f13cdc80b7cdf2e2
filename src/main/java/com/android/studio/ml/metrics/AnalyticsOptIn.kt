package com.android.studio.ml.metrics

import com.intellij.ide.util.PropertiesComponent

/** Key of the application-wide setting that records the user's consent to send usage analytics. */
const val ANALYTICS_OPT_IN_KEY = "com.android.studio.ml.metrics.analyticsOptedIn"

/** Whether the user agreed to share usage analytics; off until they do. */
fun isAnalyticsOptedIn(): Boolean = PropertiesComponent.getInstance().getBoolean(ANALYTICS_OPT_IN_KEY, false)
