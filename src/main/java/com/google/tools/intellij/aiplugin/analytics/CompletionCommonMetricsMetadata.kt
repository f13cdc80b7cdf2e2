/*
 * Carries the metrics fields shared by a completion's events: identifiers, method, language,
 * server processing details, response headers and citation data.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails

/**
 * Callers may omit fromCache, which defaults to false, and configUseCloudCodeApi, which defaults
 * to true.
 */
data class CompletionCommonMetricsMetadata(
    val projectId: String?,
    val completionIndex: String,
    val completionMethod: String,
    val language: String,
    val ideSessionIndex: String,
    val processingDetails: ServerProcessingDetails?,
    val responseHeader: HttpHeaders?,
    val citationMetadata: CompletionCitationMetricsMetadata?,
    val fromCache: Boolean = false,
    val configUseCloudCodeApi: Boolean = true
)
