/*
 * Defines three string keys, each spelled the same as its constant name, and a two-value response
 * type enum.
 */
package com.android.studio.ml.bot

// Metadata keys attached to conversation messages.
object AidaConversationMetadataKeys {
  const val IS_VERIFIED_RESPONSE: String = "IS_VERIFIED_RESPONSE"

  const val SML_METADATA: String = "SML_METADATA"

  const val RESPONSE_TYPE: String = "RESPONSE_TYPE"

  enum class ResponseType {
    TEXT,
    CODE
  }
}
