/*
 * Wraps one IntelliJ Logger under a fixed category, so back-end request logging can be filtered by
 * that category.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.intellij.openapi.diagnostic.Logger

/** The log of back-end requests and responses. */
class AiPluginBackendLogger private constructor() {
  companion object {
    /**
     * This is the single shared instance; the constructor is private.
     */
    @JvmField val INSTANCE = AiPluginBackendLogger()
  }

  private val logger = Logger.getInstance("#com.google.tools.intellij.aiplugin.backend")

  fun info(message: String) = logger.info(message)

  fun warn(message: String, t: Throwable) = logger.warn(message, t)
}
