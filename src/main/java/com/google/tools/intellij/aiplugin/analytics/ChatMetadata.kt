package com.google.tools.intellij.aiplugin.analytics

/**
 * Data class to hold the metadata related to the chat.
 */
data class ChatMetadata(
  val gcpProject: String?,
  val traceId: String?,
  val detectedIntent: String?,
  val includedCode: Boolean,
  val citationCount: Int
)
