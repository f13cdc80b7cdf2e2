package com.android.studio.ml.aida

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ClearcutMetricsReporter
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeCompletionEventListenerAdapter
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.TransformService
import com.android.studio.ml.aida.transform.AidaTransformService
import com.android.studio.ml.bot.DefaultToDisabledStudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingState
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.UUID

/**
 * The AIDA back end: chat, completion and transforms through the AIDA gRPC service at the endpoint of the system
 * property `aida.endpoint`. Without an endpoint it is missing its requirements; until the user is signed in and has
 * finished the onboarding it is onboarding.
 */
class AidaModelProvider : ModelProvider {
  /** Its display name is "Codey", the name that the /model and /devmode commands give the AIDA back end (alias "aida"). */
  override val id = "com.android.studio.ml.CodeyModel"

  /** Groups the calls of this IDE session. */
  private val sessionId = UUID.randomUUID().toString()

  private val client: () -> AidaClient = {
    AidaClient.fromSystemProperty()
      ?: throw StatusRuntimeException(Status.UNAVAILABLE, "No AIDA endpoint is set (${AidaClient.ENDPOINT_PROPERTY})")
  }

  override val model: Model = AidaModel(client, sessionId)

  override val completionModel = AidaCompletionModel(client, sessionId)

  override val transformService: TransformService = AidaTransformService(model) { AidaClient.fromSystemProperty() }

  override val codeEditedListener: SmlCodeEditedListener = StubAidaCodeEditedListener()

  /** How accepted completions are revised later goes to the service, tied to the completion's call. */
  override val completionEventListener: SmlCodeCompletionEventListener =
    object : SmlCodeCompletionEventListenerAdapter {
      override fun handleEvent(event: SmlCodeCompletionEvent) {
        if (event is SmlCodeCompletionEvent.CompletionRevisionInfo)
          AidaClient.fromSystemProperty()?.registerClientEvent(AidaProtoUtils.registerCompleteCodeClientEvent(event))
      }
    }

  /** Usage events go to the IDE's usage statistics. */
  override fun metricsReporter(): MetricsReporter = ClearcutMetricsReporter

  /**
   * The transform service answers both kinds of transform, so the editor's transform actions are on; the Kotlin code of
   * chat answers is checked for hallucinations, and the model suggests names in renames.
   */
  override fun featureFlags(): StudioBotFlags = object : StudioBotFlags by DefaultToDisabledStudioBotFlags {
    override fun areTransformsEnabled() = true

    override fun isHallucinationDetectorEnabled() = true

    override fun isRenameActionEnabled() = true
  }

  override val isEnabled: Boolean
    get() = AidaClient.fromSystemProperty() != null

  override val isGeoLocked: Boolean = false

  /** One onboarding state for the application: sign-in and the finished onboarding are not per project. */
  val onboardingState: AidaOnboardingState by lazy { AidaOnboardingState(ApplicationManager.getApplication()) }

  override val state: ModelProvider.State
    get() =
      when {
        !isEnabled ->
          ModelProvider.State.MissingRequirements("No AIDA endpoint is set (${AidaClient.ENDPOINT_PROPERTY})")
        onboardingState.shouldShowOnboarding.value ->
          ModelProvider.State.Onboarding(onboardingState.statusBarDescription)
        else -> ModelProvider.State.Ready
      }

  /** Feedback and follow-up actions on chat answers go to the service, tied to the answer's call. */
  override fun reportClientEvent(event: ChatBotEvent) {
    val request =
      when (event) {
        is ChatBotEvent.UserFeedback -> AidaProtoUtils.registerChatEventRequest(event)
        is ChatBotEvent.ActionInvoked -> AidaProtoUtils.registerChatEventRequest(event)
        else -> return
      }
    AidaClient.fromSystemProperty()?.registerClientEvent(request)
  }

  override fun createOnboardingProvider(project: Project): OnboardingProvider = AidaOnboardingProvider(onboardingState)
}
