package com.android.studio.ml

/** What happened in one transform session: the events of each result, in order. */
interface TransformSessionReport {
  val events: Map<TransformResult, List<TransformResultEvent>>
}
