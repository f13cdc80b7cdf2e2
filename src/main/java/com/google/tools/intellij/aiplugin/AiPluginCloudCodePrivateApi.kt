/*
 * Wraps the Cloud Code private API for the plugin, running every call on the IO dispatcher through
 * a fresh client built with the user's credentials and a root URL that tests or endpoint settings
 * may override. Completion and code generation also feed QuotaService: success clears the
 * exhausted state, and RESOURCE_EXHAUSTED errors set it. Onboarding starts a long-running
 * operation and polls it until it finishes, reporting timings to usage tracking when the
 * tier-aware onboarding flag is on. Every request passes through setQuotaProjectIfNeeded, which
 * may add a project header when a local server is in use.
 */
package com.google.tools.intellij.aiplugin

import com.android.tools.idea.studiobot.Status
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest
import com.google.api.client.http.HttpExecuteInterceptor
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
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
import com.google.api.services.cloudcode_pa.v1internal.model.Operation
import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.SetCodeAssistGlobalUserSettingRequest
import com.google.cloud.tools.intellij.service.ApiEndpointOverride
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.integration.isIntegrationTestMode
import com.google.tools.intellij.aiplugin.oauth.AiPluginLoginService
import com.google.tools.intellij.aiplugin.quota.QuotaService
import com.google.tools.intellij.aiplugin.settings.AiPluginEndpointOverrideUrl
import com.google.tools.intellij.aiplugin.util.status
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.jetbrains.annotations.TestOnly
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Implementation of the Cloud Code API. */
class AiPluginCloudCodePrivateApi : AiPluginApi {
  /**
   * Shared by every client that getAIPluginPrivateClient builds, so connections are reused even
   * though clients are not.
   */
  private val httpTransport = NetHttpTransport()
  private val jsonFactory = GsonFactory.getDefaultInstance()
  private val apiEndpointOverride = ApiEndpointOverride()
  private val backendLogger = AiPluginBackendLogger.INSTANCE
  private val ijLogger = Logger.getInstance(AiPluginCloudCodePrivateApi::class.java)

  /**
   * Takes precedence over the configured endpoint in getRootUrl; left null in normal use.
   */
  @TestOnly var rootUrlOverride: String? = null

  private fun getRootUrl(): String {
    return rootUrlOverride
      ?: apiEndpointOverride.getRootUrl(AiPluginEndpointOverrideUrl.CLOUDCODE_PA)
  }

  /**
   * In integration test mode the system property may be absent, which leaves the override null so
   * getRootUrl falls back to the configured endpoint.
   */
  init {
    if (isIntegrationTestMode()) {
      rootUrlOverride =
        System.getProperty("idea.aiplugin.integration.test.endpoint.override")
      println("DEBUG: Setting rootUrlOverride for integration tests - $rootUrlOverride")
    }
  }

  /**
   * Creates a Cloud Code Private client that authenticates requests with the user's credentials.
   */
  override fun getAIPluginPrivateClient(): CloudCodePrivate {
    // A new client is built on every call, so changes to the root URL override or to credentials
    // apply to the next request without recreating this object.
    return CloudCodePrivate.Builder(
        httpTransport,
        jsonFactory,
        createRequestInitializer(),
      )
        .setApplicationName(APPLICATION_NAME)
        .setRootUrl(getRootUrl())
        .build()
  }

  override suspend fun completeCode(
    request: CompleteCodeRequest
  ): Pair<CompleteCodeResponse, HttpHeaders> {
    // executeUnparsed keeps the raw response so that both the parsed body and the HTTP headers can
    // be returned.
    return try {
      val response =
        withContext(Dispatchers.IO) {
          val getCompletionResponse =
            getAIPluginPrivateClient()
              .v1internal()
              .completeCode(request)
              .setQuotaProjectIfNeeded()
          getCompletionResponse.executeUnparsed()
        }
      // This runs only after a successful call, so a single success ends any earlier
      // quota-exhausted state.
      QuotaService.getInstance().resetCompletionQuotaLimit()
      Pair(response.parseAs(CompleteCodeResponse::class.java), response.headers)
    } catch (e: Exception) {
      // Only JSON error responses carry a status. Other exceptions, such as I/O failures, are
      // rethrown without touching quota state.
      val exception = e as? GoogleJsonResponseException
      if (exception?.status() == Status.RESOURCE_EXHAUSTED) {
        QuotaService.getInstance().setCompletionQuotaLimitExhausted(exception)
      }
      throw e
    }
  }

  override suspend fun generateChat(
    request: GenerateChatRequest
  ): Pair<GenerateChatResponse, HttpHeaders> {
    // Unlike completeCode and generateCode, this path neither resets nor sets the completion quota
    // state.
    val response =
      withContext(Dispatchers.IO) {
        val getGenerateChatResponse =
          getAIPluginPrivateClient()
            .v1internal()
            .generateChat(request)
            .setQuotaProjectIfNeeded()
        getGenerateChatResponse.executeUnparsed()
      }
    return Pair(response.parseAs(GenerateChatResponse::class.java), response.headers)
  }

  override suspend fun generateCode(
    request: GenerateCodeRequest
  ): Pair<GenerateCodeResponse, HttpHeaders> {
    return try {
      val response =
        withContext(Dispatchers.IO) {
          val getGenerateCodeResponse =
            getAIPluginPrivateClient()
              .v1internal()
              .generateCode(request)
              .setQuotaProjectIfNeeded()
          getGenerateCodeResponse.executeUnparsed()
        }
      QuotaService.getInstance().resetCompletionQuotaLimit()
      Pair(response.parseAs(GenerateCodeResponse::class.java), response.headers)
    } catch (e: Exception) {
      val exception = e as? GoogleJsonResponseException
      if (exception?.status() == Status.RESOURCE_EXHAUSTED) {
        QuotaService.getInstance().setCompletionQuotaLimitExhausted(exception)
      }
      throw e
    }
  }

  override suspend fun listExperiments(
    request: ListExperimentsRequest
  ): ListExperimentsResponse {
    return withContext(Dispatchers.IO) {
      getAIPluginPrivateClient()
        .v1internal()
        .listExperiments(request)
        .setQuotaProjectIfNeeded()
        .execute()
    }
  }

  override suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse {
    // Started before the initial request, so the onboarding metrics measure time from the very
    // start of the call, including any polling.
    val onboardUserStopwatch = Stopwatch.createStarted()

    val doneOperation = withContext(Dispatchers.IO) {
      val operation =
        try {
          getAIPluginPrivateClient()
            .v1internal()
            .onboardUser(request)
            .setQuotaProjectIfNeeded()
            .execute()
        } catch (e: Exception) {
          backendLogger.warn("OnboardUser Failed", e)
          ijLogger.warn("OnboardUser Failed", e)
          // The flag is read again at each tracking point, so metrics depend on its value at that
          // moment.
          if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
            service<UsageTrackerService>().trackOnboardingCallCompletedFailure(
              request.tierId,
              onboardUserStopwatch.elapsed(),
              e
            )
          }
          throw e
        }

      if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
        service<UsageTrackerService>().trackOnboardingCall(
          request.tierId,
          onboardUserStopwatch.elapsed()
        )
      }

      // Returns an operation whose done flag is true, or throws on a timeout or a failed poll.
      waitForOnboardUserOperation(operation, request.tierId, onboardUserStopwatch)
    }

    // A parse failure is logged only to the IDE log, while request failures above also go to the
    // backend logger.
    return try {
      // converts `any` type response to OnboardUserResponse
      getOperationResponse<OnboardUserResponse>(doneOperation)
    } catch (e: Exception) {
      ijLogger.warn("Failed to parse OnboardUserResponse", e)
      throw e
    }
  }

  @VisibleForTesting
  inline fun <reified T : Any> getOperationResponse(doneOperation: Operation): T {
    val factory = doneOperation.factory
    return factory.fromString(factory.toString(doneOperation.response), T::class.java)
  }

  private suspend fun waitForOnboardUserOperation(
    operation: Operation,
    tierId: String,
    initialStopwatch: Stopwatch
  ): Operation {
    // An operation that finished in the first response is recorded as completed straight away,
    // with no polling.
    if (operation.done == true) {
      if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
        service<UsageTrackerService>().trackOnboardingCallCompleted(
          tierId,
          initialStopwatch.elapsed()
        )
      }
      return operation
    }
    val start = Clock.System.now()
    val maxWaitTime = 10.minutes
    // Polls the operation until it is done or the maximum wait time has passed.
    while (true) {
      // The deadline is checked before each poll, so a poll may still start just under ten minutes
      // after polling began. With the five-second delay plus request time, that allows at most
      // about 120 polls.
      if (Clock.System.now() - start >= maxWaitTime) {
        throw TimeoutException("Operation ${operation.name} timed out after $maxWaitTime")
      }
      // Times a single poll, while completion and failure metrics use the stopwatch started in
      // onboardUser.
      val getOperationStopwatch = Stopwatch.createStarted()
      try {
        val polledOperation = getOperation(operation.name)
        if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
          service<UsageTrackerService>().trackOnboardingCallPoll(
            tierId,
            getOperationStopwatch.elapsed()
          )
        }
        if (polledOperation.done == true) {
          if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
            service<UsageTrackerService>().trackOnboardingCallCompleted(
              tierId,
              initialStopwatch.elapsed()
            )
          }
          return polledOperation
        }
      } catch (e: Exception) {
        backendLogger.warn("GetOperation Failed", e)
        ijLogger.warn("GetOperation Failed", e)
        if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
          service<UsageTrackerService>().trackOnboardingCallCompletedFailure(
            tierId,
            initialStopwatch.elapsed(),
            e
          )
        }
        throw e
      }
      delay(5.seconds)
    }
  }

  override suspend fun recordCodeAssistMetrics(request: RecordCodeAssistMetricsRequest) {
    withContext(Dispatchers.IO) {
      getAIPluginPrivateClient()
        .v1internal()
        .recordCodeAssistMetrics(request)
        .setQuotaProjectIfNeeded()
        .execute()
    }
  }

  override suspend fun loadCodeAssist(
    request: LoadCodeAssistRequest
  ): LoadCodeAssistResponse {
    return withContext(Dispatchers.IO) {
      getAIPluginPrivateClient()
        .v1internal()
        .loadCodeAssist(request)
        .setQuotaProjectIfNeeded()
        .execute()
    }
  }

  /**
   * Polls the long-running operation by name through the operations collection rather than
   * v1internal.
   */
  private suspend fun getOperation(name: String): Operation {
    return withContext(Dispatchers.IO) {
      getAIPluginPrivateClient().operations().get(name).setQuotaProjectIfNeeded().execute()
    }
  }

  override suspend fun getUserSettings(
    projectName: String?
  ): CodeAssistGlobalUserSettingResponse {
    return withContext(Dispatchers.IO) {
      // The project name may be null, in which case the client library is relied on to leave out
      // that query parameter.
      getAIPluginPrivateClient()
        .v1internal()
        .codeAssistGlobalUserSetting
        .setCloudaicompanionProject(projectName)
        .setQuotaProjectIfNeeded()
        .execute()
    }
  }

  override suspend fun setUserSettings(
    request: SetCodeAssistGlobalUserSettingRequest
  ): CodeAssistGlobalUserSettingResponse {
    return withContext(Dispatchers.IO) {
      getAIPluginPrivateClient()
        .v1internal()
        .setCodeAssistGlobalUserSetting(request)
        .setQuotaProjectIfNeeded()
        .execute()
    }
  }

  /**
   * The request factory runs this initializer for each request it creates, so credentials are
   * requested again from the login service for every HTTP call.
   */
  private fun createRequestInitializer(): HttpRequestInitializer {
    return HttpRequestInitializer {
      // The credentials object is cast to an interceptor, so it must implement
      // HttpExecuteInterceptor or the request fails with a ClassCastException.
      it.interceptor =
        AiPluginLoginService.getInstance().createCredentials() as HttpExecuteInterceptor
      // Never timeout.
      it.connectTimeout = 0
      // Zero means infinite for both timeouts, so long generation calls are never cut off by the
      // client.
      it.readTimeout = 0
    }
  }

  /**
   * Sets the user project quota header when the GEMINI_LOCAL_CCPA environment variable is "true"
   * and the root URL points to a local server.
   */
  private fun <T : AbstractGoogleJsonClientRequest<*>> T.setQuotaProjectIfNeeded(): T {
    // runCatching treats a SecurityException from getenv the same as the variable being unset. The
    // variable is read again on every request.
    val supportLocalCcpa = kotlin.runCatching { System.getenv("GEMINI_LOCAL_CCPA") == "true" }.getOrDefault(false)
    if (supportLocalCcpa && getRootUrl().startsWith("http://localhost:")) {
      val caicProjectService = service<CaicProjectService>()
      // With no project ID known yet, the request goes out unchanged rather than failing.
      val caicProjectName = caicProjectService.caicProjectId.value ?: return this
      requestHeaders.set("X-Goog-User-Project", caicProjectName)
    }
    return this
  }

  companion object {
    private const val APPLICATION_NAME = "aiplugin-intellij-plugin"

    /**
     * Gets the registered AiPluginApi service and casts it, so this throws if a different
     * implementation is registered, such as a test fake.
     */
    val instance: AiPluginCloudCodePrivateApi
      get() = service<AiPluginApi>() as AiPluginCloudCodePrivateApi
  }
}
