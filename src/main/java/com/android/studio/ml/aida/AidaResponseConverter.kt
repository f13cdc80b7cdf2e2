/*
 * Turns AIDA service responses into chat `Content` values. One converter instance keeps state
 * across calls. It stores the metadata from the first response it sees and reuses it for every
 * later one. A verified response with a `REPLACE` action also sets a flag that suppresses the
 * generated chunks that follow. Conversation responses become verified text, a code block, a
 * function call or plain text, and each generate-code sample becomes one text item.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.AidaCitationsHandler
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.AidaConversationMetadataKeys
import com.android.studio.ml.bot.verified.VerifiedResponse
import com.android.studio.ml.bot.verified.VerifiedResponseAction
import com.android.studio.ml.util.ContentUtils
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.GenerateCodeResponse
import org.jetbrains.annotations.VisibleForTesting

class AidaResponseConverter {
  /**
   * Assigned only while null, so the first response processed supplies the metadata attached to
   * every later content item.
   */
  var metadata: SmlMetadata? = null
  /**
   * While true, every non-custom conversation chunk is dropped and `toModelContent` returns null
   * for it.
   */
  var hideGenerated = false

  @VisibleForTesting
  fun toModelContent(
    doConversationResponse: DoConversationResponse,
  ): Content? {
    if (metadata == null) {
      metadata = SmlMetadata(doConversationResponse.metadata)
    }
    // Citations are read from each response, unlike the metadata, which stays cached.
    val citations = AidaCitationsHandler.getCitations(doConversationResponse.metadata)
    return if (doConversationResponse.hasCustomResponse()) {
      val response = VerifiedResponse.parse(doConversationResponse.customResponse.text)
      // Any custom response resets this, so a later `SKIP` response turns the suppression back
      // off.
      hideGenerated = response.action == VerifiedResponseAction.REPLACE
      // A `SKIP` response produces no content at all.
      if (response.action == VerifiedResponseAction.SKIP) {
        return null
      } else {
        Content.TextContent(
          response.text,
          citations,
          mapOf(
            "SML_METADATA" to metadata!!,
            "IS_VERIFIED_RESPONSE" to true))
      }
    } else if (hideGenerated) {
      null
    } else if (doConversationResponse.hasCodeChunk()) {
      // Any language other than the seven listed gets a null mime type when the code block string
      // is built.
      val extension =
        when (doConversationResponse.codeChunk.inferenceLanguage) {
          AIDAInferenceLanguage.JAVA -> MimeType.JAVA
          AIDAInferenceLanguage.KOTLIN -> MimeType.KOTLIN
          AIDAInferenceLanguage.TEXT -> MimeType.TEXT
          AIDAInferenceLanguage.PYTHON -> MimeType.PYTHON
          AIDAInferenceLanguage.JAVASCRIPT -> MimeType.JAVASCRIPT
          AIDAInferenceLanguage.TYPESCRIPT -> MimeType.TYPESCRIPT
          AIDAInferenceLanguage.DART -> MimeType.DART
          else -> null
        }

      // Normalize "\r\n" line endings in the returned code to "\n".
      val cleanCode = doConversationResponse.codeChunk.code.replace("\r\n", "\n")
      Content.TextContent(
        ContentUtils.createCodeBlockString(cleanCode, extension),
        citations,
        mapOf(
          "SML_METADATA" to metadata!!,
          "RESPONSE_TYPE" to AidaConversationMetadataKeys.ResponseType.CODE))
    } else if (doConversationResponse.hasFunctionCallChunk()) {
      val name = doConversationResponse.functionCallChunk.functionCall.name
      // Each argument value is unwrapped to a string, boolean or number. Any other kind, such as a
      // null, list or struct value, throws `IllegalArgumentException`.
      val args =
        doConversationResponse.functionCallChunk.functionCall.args.fieldsMap.mapValues { (_, v) ->
          when {
            v.hasStringValue() -> v.stringValue
            v.hasBoolValue() -> v.boolValue
            v.hasNumberValue() -> v.numberValue
            else ->
              throw IllegalArgumentException("No string, boolean, or number value for function call argument.")
          }
        }
      // Function calls carry no citations or metadata.
      Content.FunctionCall(name, args)
    } else {
      Content.TextContent(
        doConversationResponse.textChunk.text,
        citations,
        mapOf(
          "SML_METADATA" to metadata!!, "RESPONSE_TYPE" to AidaConversationMetadataKeys.ResponseType.TEXT))
    }
  }

  @VisibleForTesting
  fun toModelContent(generateCodeResponse: GenerateCodeResponse): List<Content.TextContent> {
    if (metadata == null) {
      metadata = SmlMetadata(generateCodeResponse.metadata)
    }
    val citations = AidaCitationsHandler.getCitations(generateCodeResponse.metadata)
    // One item per sample, all sharing the same citations and metadata. With no samples, the
    // result is an empty list.
    return generateCodeResponse.samplesList.map {
    Content.TextContent(
        it.generationString,
        citations,
        mapOf(
          "SML_METADATA" to metadata!!))
    }
  }
}
