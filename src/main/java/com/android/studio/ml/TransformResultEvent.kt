package com.android.studio.ml

import com.intellij.diff.fragments.LineFragment
import kotlin.time.Duration

/**
 * What the user did with a [transformResult]; events order by the time since the request was made
 * ([durationSinceRequest], taken when the event is created).
 */
sealed class TransformResultEvent(val transformResult: TransformResult) :
  Comparable<TransformResultEvent> {
  val durationSinceRequest: Duration = transformResult.originalRequest.creationTimeMark.elapsedNow()

  override fun compareTo(other: TransformResultEvent): Int =
    durationSinceRequest.compareTo(other.durationSinceRequest)

  /** The result was shown. */
  class Display(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** All changes were accepted. */
  class AcceptAll(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** The change [lineFragment] was accepted. */
  class AcceptPart(transformResult: TransformResult, val lineFragment: LineFragment) :
    TransformResultEvent(transformResult)
}
