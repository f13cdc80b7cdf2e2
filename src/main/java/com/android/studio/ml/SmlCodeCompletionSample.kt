package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.util.UserDataHolderBase

/**
 * One suggested completion: the [completion] text, the model's [score], the [citations] of its
 * sources and its [index] in the response. Back ends attach their own data as user data.
 */
class SmlCodeCompletionSample(
  val completion: String,
  val score: Float,
  val citations: List<Citation>,
  val index: Int,
) : UserDataHolderBase() {
  override fun toString(): String = "SmlCodeCompletionSample(index=$index, score=$score, completion=$completion)"
}
