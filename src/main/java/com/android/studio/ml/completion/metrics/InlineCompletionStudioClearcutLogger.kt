package com.android.studio.ml.completion.metrics

import com.android.studio.ml.SmlCodeCompletionEventListener

/**
 * Application service that aggregates the displayed completions and reports them to the metrics
 * reporter; fed through `METRICS_SERVICE_LISTENERS`.
 */
interface InlineCompletionStudioClearcutLogger : SmlCodeCompletionEventListener
