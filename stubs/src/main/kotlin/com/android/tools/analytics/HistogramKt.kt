// Stand-in for the Android tools analytics histogram conversion (host, not served): only the member this plug-in calls.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.Histogram as HistogramProto
import org.HdrHistogram.Histogram

/** One bin per recorded value range of this histogram, with its sample count. */
fun Histogram.toProto(): HistogramProto {
  val builder = HistogramProto.newBuilder().setTotalCount(totalCount)
  for (value in recordedValues()) {
    val at = value.valueIteratedTo
    builder.addBins(
      HistogramProto.Bin.newBuilder()
        .setStart(lowestEquivalentValue(at))
        .setEnd(nextNonEquivalentValue(at))
        .setSamples(value.countAddedInThisIterationStep)
    )
  }
  return builder.build()
}
