package com.android.studio.ml

import com.android.studio.ml.bot.DefaultToDisabledStudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.ApiStatus

/** A model provider makes available models to be used by the IDE for responding to the user. */
interface ModelProvider {
  companion object {
    val EP_NAME =
      ExtensionPointName.create<ModelProvider>("com.android.sml.model")

    /**
     * Resolution order: the provider whose id is stored under the registry key, then the first
     * enterprise-tier provider when the enterprise system property is set, then the first
     * registered provider.
     */
    fun activeModelProvider(): ModelProvider {
      val activeModelProviderId =
        Registry.stringValue(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
      // A blank value, or an id with no registered provider, falls through to the defaults below
      // instead of failing.
      if (activeModelProviderId.isNotBlank()) {
        val modelProvider = getProviderById(activeModelProviderId)
        if (modelProvider != null) return modelProvider
      }

      // Boolean.getBoolean is true only when the system property equals "true", ignoring case. If
      // no provider supports the enterprise tier, the first registered provider is used.
      if (java.lang.Boolean.getBoolean(SYSPROP_USE_GEMINI_ENTERPRISE)) {
        EP_NAME.extensionList
          .firstOrNull { it.supportsEnterpriseTier }
          ?.let {
            return it
          }
      }

      // Throws NoSuchElementException when no provider is registered.
      return EP_NAME.extensionList.first()
    }

    /**
     * Resolved again on every read. For example, an id of "com.example.FooModel" gives "Foo".
     */
    val activeModelProviderName: String
      get() = activeModelProvider().displayName()

    /**
     * Finds the [ModelProvider] with the given [id], falling back to the dev mode provider for the
     * demo model id.
     */
    fun getProviderById(id: String?): ModelProvider? {
      // The demo id is mapped to the dev mode provider's id. The result is null if that provider
      // is not registered either.
      return EP_NAME.extensionList.firstOrNull { it.id == id }
        ?: if (id == "com.android.studio.ml.DemoModel") {
          getProviderById(DevModeModelProvider().id)
        } else {
          null
        }
    }

    internal fun setActiveModelProvider(model: ModelProvider) {
      // The registry is written before notifying, so listeners that call activeModelProvider()
      // already see the new id.
      Registry.get(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(model.id)

      // Call the active model service to propagate the event
      // A missing service throws.
      service<ActiveModelProvider>().notifyActiveModelProviderChange()
    }

    const val SYSPROP_USE_GEMINI_ENTERPRISE = "use.gemini.enterprise"
    const val ACTIVE_MODEL_PROVIDER_REGISTRY_KEY = "com.android.studio.ml.activeModel"
  }

  /** A unique ID to identify this model provider. */
  val id: String

  /** Returns if the model is a enterprise model. */
  val supportsEnterpriseTier: Boolean
    get() = false

  /**
   * Events are ignored unless a provider overrides this.
   */
  fun reportClientEvent(event: ChatBotEvent) {}

  /** Name of the model: the part of [id] after the last '.', without a trailing "Model". */
  fun displayName() = id.substringAfterLast('.').removeSuffix("Model")

  /** Returns the model interface to use for chat requests. */
  val model: Model

  /** Returns the model interface to use for code completion requests. */
  val completionModel: CompletionModel

  /** Returns the model interface to use for transform requests. */
  val transformService: TransformService
    get() = NotImplementedTransformService // Not implemented by default.

  /** Returns a handler to handle code citations. */
  val citationHandler: CitationHandler
    get() = NoOpCitationHandler

  /** A handler to process errors. */
  val errorHandler: ErrorHandler
    get() = NullErrorHandler

  /** Returns an indication of an issues with licensing, or null if there is no issue. */
  val licensingIssue: Flow<ModelIssue?>
    get() = MutableStateFlow(value = null)

  /**
   * A factory to [PrivacyOptOutSubmitter]s, or null if the opt out functionality should be
   * disabled.
   */
  val privacyOptOutSubmitter: PrivacyOptOutSubmitter?
    get() = null

  /** Whether the model is enabled. */
  val isEnabled: Boolean

  /** Whether the model is blocked for the region. */
  val isGeoLocked: Boolean

  /** Returns the current operational state of this provider. */
  val state: State

  /** If set, this listener will be called when a completion event occurs. */
  val completionEventListener: SmlCodeCompletionEventListener?
    get() = null

  /** If set, this listener will be called when the code is edited. */
  val codeEditedListener: SmlCodeEditedListener?
    get() = null

  /** HTML overriding the welcome text. */
  @Deprecated(message = "Use OnboardingProvider to customize the onboarding")
  @get:ApiStatus.ScheduledForRemoval
  val welcomeTextHtmlOverride: String?
    get() = null

  /** HTML overriding the privacy policy text. */
  @Deprecated(message = "Use OnboardingProvider to customize the onboarding")
  @get:ApiStatus.ScheduledForRemoval
  val privacyPolicyHtmlOverride: String?
    get() = null

  /** State of the model service. */
  sealed interface State {
    object Ready : State // Model is ready to accept requests

    class Onboarding(val statusMessage: String? = null) : State // ModelProvider needs Onboarding

    class MissingRequirements(
      val statusMessage: String // ModelProvider infrastructure is not set up
    ) : State
  }

  /**
   * Provides the [OnboardingProvider] describing how to onboard the users.
   *
   * Use this instead of the deprecated [welcomeTextHtmlOverride] and [privacyPolicyHtmlOverride].
   */
  fun createOnboardingProvider(project: Project): OnboardingProvider = NoOnboardingProvider

  /** A list of UI components that can be embedded in different areas of the IDE. */
  fun configurableContributors(): List<ConfigurableContributor> = emptyList()

  /** Returns the set of feature flags that the hosting model supports */
  fun featureFlags(): StudioBotFlags = DefaultToDisabledStudioBotFlags

  /** Returns customizable branding for the model. */
  fun productBranding(): ProductBrandingProvider = DefaultProductBrandingProvider

  /** Returns the [MetricsReporter] used for this model. */
  fun metricsReporter(): MetricsReporter = IdeaLogMetricsReporter
}
