package com.google.tools.intellij.aiplugin

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicInteger

/** Numbers the completion and transform requests of this IDE session. */
@Service
class AiPluginCompletionIndexCounter {
  private val counter = AtomicInteger()

  fun incrementAndGet(): Int = counter.incrementAndGet()
}
