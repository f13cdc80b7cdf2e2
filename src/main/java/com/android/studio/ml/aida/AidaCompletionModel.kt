/*
 * Turns an editor completion request into one AIDA CompleteCode call, tagged with the session id,
 * and turns the call's generated samples back into completion samples. The response's metadata is
 * kept so later events can refer to that call. isSupportedLanguage lists the file types it
 * completes.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.android.tools.idea.studiobot.mimetype.isXml

/** Code completion through the AIDA CompleteCode call; the response carries its [SmlMetadata]. */
class AidaCompletionModel(private val client: () -> AidaClient, private val sessionId: String) : CompletionModel {
  override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
    val response = client().completeCode(AidaProtoUtils.completionRequest(req, sessionId))
    // Empty samples are dropped before numbering, so indices count only the kept ones. For
    // example, samples "a", "" and "b" become indices 0 and 1, each with a fixed score of 1f.
    val samples =
      response.generatedSamplesList
        .filter { it.generationString.isNotEmpty() }
        .mapIndexed { index, sample -> SmlCodeCompletionSample(sample.generationString, 1f, emptyList(), index) }
    return SmlCodeCompletionResponse(samples, SmlMetadata(response.metadata))
  }

  override fun isSupportedLanguage(mimeType: MimeType): Boolean =
    mimeType.isKotlin() || mimeType.isJava() || mimeType.isXml() || mimeType.isGradle() ||
      mimeType in setOf(MimeType.C, MimeType.CPP, MimeType.GROOVY, MimeType.DART, MimeType.PROTO)
}
