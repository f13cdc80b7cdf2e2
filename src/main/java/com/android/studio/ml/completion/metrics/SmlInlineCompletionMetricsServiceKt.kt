@file:JvmName("SmlInlineCompletionMetricsServiceKt")

package com.android.studio.ml.completion.metrics

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.intellij.openapi.components.service
import com.intellij.util.EventDispatcher

/**
 * [SmlCodeCompletionEventListener]s for all the processed [SmlCodeCompletionEvent].
 *
 * An event emitted here is dispatched to the Clearcut logger and to the completion event listener of the active model provider.
 */
internal val METRICS_SERVICE_LISTENERS: SmlCodeCompletionEventListener =
  EventDispatcher.createMulticaster(SmlCodeCompletionEventListener::class.java) {
    // A model provider without a listener yields null, which is dropped so that events still reach
    // the Clearcut logger.
    listOfNotNull(
      service<InlineCompletionStudioClearcutLogger>(),
      ModelProvider.activeModelProvider().completionEventListener
    )
  }
