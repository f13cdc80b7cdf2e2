/*
 * Keeps a persisted onboarding session index, stored under its own property name apart from the
 * IDE session index, and an in-memory stopwatch that times the current onboarding.
 * createNewOnboardingIndex calls updateThenPersist, restarts the stopwatch and sets the started
 * flag. prepareForNewOnboarding only clears the flag and leaves the index and the stopwatch
 * untouched.
 */
package com.google.tools.intellij.aiplugin.analytics

import androidx.annotation.GuardedBy
import com.google.cloud.tools.intellij.analytics.IdeSessionIndex
import com.google.cloud.tools.intellij.analytics.IdeSessionTrackingBase
import com.google.common.base.Stopwatch
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import java.time.Duration

/**
 * Used to track the session timing of onboarding.
 */
@Service
class AiPluginOnboardingSessionTracking : IdeSessionTrackingBase() {
  override val ideSessionPropertyName: String
    get() = IDE_SESSION_PROPERTY_NAME
  override val propertiesComponent
    get() = PropertiesComponent.getInstance()

  /**
   * Both startNewStopwatch and onboardingSessionDuration reach the stopwatch only while holding
   * this instance's monitor.
   */
  @GuardedBy("this")
  private val stopwatch: Stopwatch = Stopwatch.createUnstarted()

  val isOnboardingStarted: Boolean
    get() = _isOnboardingStarted
  @Volatile private var _isOnboardingStarted: Boolean = false

  fun createNewOnboardingIndex() {
    updateThenPersist()
    startNewStopwatch()
    _isOnboardingStarted = true
  }

  fun prepareForNewOnboarding() {
    _isOnboardingStarted = false
  }

  val sessionIndex: IdeSessionIndex
    get() = ideSessionIndex

  /**
   * Reads zero until the first createNewOnboardingIndex, because the stopwatch is created
   * unstarted.
   */
  val onboardingSessionDuration: Duration
    get() = synchronized(this) { stopwatch.elapsed() }

  @Synchronized
  private fun startNewStopwatch() {
    // Reset comes before start so the elapsed time covers only the latest onboarding.
    stopwatch.reset()
    stopwatch.start()
  }

  companion object {
    private const val IDE_SESSION_PROPERTY_NAME =
      "com.google.tools.ij.aiplugin.onboarding_session_index"
  }
}
