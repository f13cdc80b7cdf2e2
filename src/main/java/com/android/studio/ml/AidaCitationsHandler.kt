package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.google.labs.aida.proto.ResponseMetadata
import com.intellij.openapi.util.TextRange

/** Reads the citations of an AIDA response from its metadata. */
object AidaCitationsHandler {
  /** The citations that [metadata] reports: a web page where it gives a uri, else a local file. */
  fun getCitations(metadata: ResponseMetadata): List<Citation> =
    metadata.citationsList.map {
      val range = TextRange(it.startIndex, it.endIndex)
      if (it.uri.isNotEmpty()) Citation.Web(CitationAction.CITE_INDIRECT, it.uri, range)
      else Citation.LocalFile(CitationAction.CITE_INDIRECT, it.filePath, range)
    }
}
