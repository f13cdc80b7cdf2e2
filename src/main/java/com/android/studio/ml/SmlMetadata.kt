/*
 * Carries a response's trace id, experiment ids and optional backend data; the secondary
 * constructors fill it from a ResponseMetadata proto or from a bare trace id.
 */
package com.android.studio.ml

import com.google.labs.aida.proto.ResponseMetadata

/** Wrapper class for metadata returned to the client. */
data class SmlMetadata(
  val traceId: Long = 0,
  val experimentIds: List<Int> = listOf(),
  val backendSpecificData: Any? = null,
) {
  constructor(metadata: ResponseMetadata) : this(metadata.rpcGlobalId, metadata.serverExperimentIdsList)

  constructor(traceId: Long) : this(traceId, listOf(), null)

  companion object {
    @JvmField val NONE = SmlMetadata()
  }
}
