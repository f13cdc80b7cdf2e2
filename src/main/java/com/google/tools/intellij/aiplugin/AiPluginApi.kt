/*
 * Declares the calls the plugin makes to the cloudcode_pa back end, every one but the client
 * getter suspending. Callers reach the registered implementation through getInstance, and
 * getAIPluginPrivateClient exposes the underlying generated client. The three generation calls,
 * completeCode, generateChat and generateCode, return the HTTP response headers alongside the
 * body, while the others return only the body, or nothing for recordCodeAssistMetrics.
 */
package com.google.tools.intellij.aiplugin

import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.CloudCodePrivate
import com.google.api.services.cloudcode_pa.v1internal.model.CodeAssistGlobalUserSettingResponse
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListExperimentsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListExperimentsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.SetCodeAssistGlobalUserSettingRequest
import com.intellij.openapi.components.service

/** The calls of the cloudcode_pa API (application service; [AiPluginCloudCodePrivateApi] implements it). */
interface AiPluginApi {
  companion object {
    /**
     * Looked up in the IDE's application service container on each call, so it returns whichever
     * implementation is registered there.
     */
    @JvmStatic fun getInstance(): AiPluginApi = service<AiPluginApi>()
  }

  fun getAIPluginPrivateClient(): CloudCodePrivate

  /**
   * Pairs the parsed response with the headers of the HTTP reply, so callers can read values that
   * the body does not carry.
   */
  suspend fun completeCode(request: CompleteCodeRequest): Pair<CompleteCodeResponse, HttpHeaders>

  suspend fun generateChat(request: GenerateChatRequest): Pair<GenerateChatResponse, HttpHeaders>

  suspend fun generateCode(request: GenerateCodeRequest): Pair<GenerateCodeResponse, HttpHeaders>

  suspend fun listExperiments(request: ListExperimentsRequest): ListExperimentsResponse

  suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse

  suspend fun recordCodeAssistMetrics(request: RecordCodeAssistMetricsRequest)

  suspend fun loadCodeAssist(request: LoadCodeAssistRequest): LoadCodeAssistResponse

  /**
   * Takes a project name instead of a request object, and the name may be null.
   */
  suspend fun getUserSettings(projectName: String?): CodeAssistGlobalUserSettingResponse

  /**
   * Answers with the same response type as getUserSettings.
   */
  suspend fun setUserSettings(request: SetCodeAssistGlobalUserSettingRequest): CodeAssistGlobalUserSettingResponse
}
