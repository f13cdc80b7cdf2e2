package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.google.labs.aida.proto.ResponseMetadata

/** Reads the citations of an AIDA response from its metadata. */
object AidaCitationsHandler {
  /**
   * The citations that [metadata] reports. The AIDA response metadata this client reads carries
   * only the trace id and the experiment ids, no citation data, so there are none.
   */
  @Suppress("UNUSED_PARAMETER")
  fun getCitations(metadata: ResponseMetadata): List<Citation> = emptyList()
}
