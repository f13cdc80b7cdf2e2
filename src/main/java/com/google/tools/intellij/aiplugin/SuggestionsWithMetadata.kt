package com.google.tools.intellij.aiplugin

import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.Suggestion

/** The suggestions of one completion or generation response with its headers and processing details. */
data class SuggestionsWithMetadata(
  val suggestions: List<Suggestion>,
  val httpHeaders: HttpHeaders,
  val processingDetails: ServerProcessingDetails?,
)
