package com.android.studio.ml

/** `.aiexclude` rules kept code from the model; set the field of what was blocked. */
data class AiExcludeEvent(
  /** Pasting generated code into an excluded file. */
  val pasteBlocked: Boolean? = null,
  /** An AI intention action in an excluded file. */
  val intentionActionBlocked: Boolean? = null,
  /** A passive feature, such as completion, in an excluded file. */
  val passiveActionBlocked: Boolean? = null,
  /** Sending an excluded file as context. */
  val contextBlocked: Boolean? = null,
)
