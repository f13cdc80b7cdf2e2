package com.google.tools.intellij.aiplugin.hats

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Counts the tracked actions that may trigger a satisfaction survey; [currentHatsSurveyInstanceId] names an open one. */
@Service
class HatsActivationManager {
  companion object {
    @JvmStatic fun getInstance(): HatsActivationManager = service()
  }

  private val actionCounts = ConcurrentHashMap<String, AtomicInteger>()

  @Volatile var currentHatsSurveyInstanceId: String? = null

  fun recordActionInBackground(action: String) {
    actionCounts.computeIfAbsent(action) { AtomicInteger() }.incrementAndGet()
  }

  fun actionCount(action: String): Int = actionCounts[action]?.get() ?: 0
}
