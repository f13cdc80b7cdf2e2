/*
 * Builds the Settings page for the assistant: an account panel, a code-completion checkbox, then
 * UI pieces from registered contributors, split into a fixed top part and titled sections. The
 * authenticator's state flow and the onboarding flow are collected on the EDT into observable
 * boolean properties. Changes in login or authorization refresh the account panel and every
 * contributor component. The checkbox is enabled only while context sharing is on, onboarding is
 * finished and the user is authorized.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.EmptyIcon
import icons.SmlIcons
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * The UI component for configuring GeminiAI in Settings.
 */
class StudioBotConfigurable(val project: Project)
  : BoundSearchableConfigurable(
  SmlBundle.message("sml.studiobot.settings.title"),
  "Gemini",
  "com.android.studio.ml.bot.mainConfigurable"
), Configurable.VariableProjectAppLevel, Configurable.Promo, Disposable {
  private val logger = Logger.getInstance(StudioBotConfigurable::class.java)
  private val authenticator = Authenticator.current()
  /**
   * Read once at construction; only its shouldShowOnboarding flow is observed afterwards.
   */
  private val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
  /**
   * Lazy because disposable must already be non-null when the scope is first used, which happens
   * inside createPanel via observeAuthState.
   */
  private val scope by lazy { disposable!!.createCoroutineScope() }

  private val isLoggedIn = AtomicBooleanProperty(authenticator.isLoggedIn)
  private val isAuthorized = AtomicBooleanProperty(authenticator.isAuthorized)
  /**
   * Inverse of shouldShowOnboarding: while onboarding still has to be shown, this is false and the
   * code-completion checkbox stays disabled.
   */
  private val onboardingCompleted = AtomicBooleanProperty(!onboardingState.shouldShowOnboarding.value)
  private val appSettings = service<StudioBotAppSettings>()
  /**
   * Read once when the configurable is created; nothing here updates it afterwards.
   */
  private val isContextSharingEnabled = AtomicBooleanProperty(appSettings.isContextSharingEnabled(project))
  /**
   * Assigned in createPanel before userAccountGroup registers the listeners that iterate it, so
   * those listeners never see it uninitialized.
   */
  private lateinit var allConfigurableContributions: List<ConfigurableContributorComponent>

  override fun createPanel(): DialogPanel {
    return panel {
      observeAuthState()
      observeOnboardingCompleted()

      // get all configurable contributions before any uses.
      allConfigurableContributions = ConfigurableContributor.getContributors()
        .map { it.getContributionComponents(project) }
        .flatten()

      // fixed top part settings
      userAccountGroup()
      codeCompletionGroup()
      // Main contributions go into the fixed top part, in contributor order, below the
      // code-completion row.
      allConfigurableContributions.filterIsInstance<MainConfigurableContributorComponent>().forEach { contributionComponent ->
        contributionComponent.setupUi(this)
      }

      row {}.bottomGap(BottomGap.MEDIUM) // always insert an empty row to separate fixed top and sections

      // section settings
      allConfigurableContributions.filterIsInstance<SectionConfigurableContributorComponent>()
        .filter { it.isVisible }
        .forEach { sectionComponent ->
          if (sectionComponent.isCollapsible) {
            // Sections with isVisible false were dropped above. isCollapsible decides between a
            // collapsible group and a plain titled group, and each section's setupUi fills it.
            collapsibleGroup(sectionComponent.title) {
              sectionComponent.setupUi(this)
            }
          }
          else {
            group(sectionComponent.title) {
              sectionComponent.setupUi(this)
            }
          }
        }
    }
  }

  /**
   * Each emitted state sets both flags. flowOn applies to the steps above it, so the property
   * updates run on the EDT.
   */
  private fun observeAuthState() = authenticator.authenticationState.onStart {
    logger.debug("Listening to auth state...")
  }.onEach { newState ->
    logger.debug("Auth state changed: $newState")
    isLoggedIn.set(newState.hasLoggedIn)
    isAuthorized.set(newState.hasAuthorized)
  }.flowOn(Dispatchers.EDT).launchIn(scope)

  /**
   * Keeps onboardingCompleted in step with the flow, so the checkbox's enabled state follows
   * onboarding.
   */
  private fun observeOnboardingCompleted() = onboardingState.shouldShowOnboarding.onEach { shouldShowOnboarding ->
    logger.debug("ShouldShowOnboarding changed: $shouldShowOnboarding")
    onboardingCompleted.set(!shouldShowOnboarding)
  }.flowOn(Dispatchers.EDT).launchIn(scope)

  private fun Panel.userAccountGroup() {
    // The panel shares this configurable's disposable and coroutine scope.
    val userAccountPanel = UserAccountPanel(disposable!!, scope)
    // Renders the current state once, before any change has arrived.
    userAccountPanel.updateState()
    // Both listeners do the same work. A change that flips both flags, such as LoggedOut to
    // Authorized, refreshes the panel and contributions twice.
    isLoggedIn.afterChange(disposable) {
      userAccountPanel.updateState()
      allConfigurableContributions.forEach { contributionComponent ->
        contributionComponent.update()
      }
    }
    isAuthorized.afterChange(disposable) {
      userAccountPanel.updateState()
      allConfigurableContributions.forEach { contributionComponent ->
        contributionComponent.update()
      }
    }
    row { cell(userAccountPanel) }.bottomGap(BottomGap.MEDIUM)
  }

  private fun Panel.codeCompletionGroup() {
    // True only while both inputs are true, e.g. authorized but still onboarding gives false.
    val areSettingsAvailable = onboardingCompleted and isAuthorized
    row {
      // bindSelected reads the setting when the page is reset and writes it back on apply.
      checkBox(SmlBundle.message("sml.studiobot.settings.codeCompletion.title"))
        .comment(SmlBundle.message("sml.studiobot.settings.codeCompletion.comment"))
        .bindSelected({ appSettings.isCodeCompletionEnabled }, { appSettings.isCodeCompletionEnabled = it })
        .enabledIf(isContextSharingEnabled and areSettingsAvailable)
    }.bottomGap(BottomGap.MEDIUM)
  }

  private fun UserAccountPanel.updateState() {
    // LoggingIn is shown like LoggedOut. Only LoggedIn and Authorized carry profileInfo to
    // display.
    when (val state = authenticator.authenticationState.value) {
      is AuthState.LoggedOut,
      is AuthState.LoggingIn -> showLoggedOut()
      is AuthState.LoggedIn -> showLoggedIn(state.profileInfo)
      is AuthState.Authorized -> showAuthorized(state.profileInfo)
    }
  }

  /**
   * Preview builds get a badge; otherwise an empty 16-pixel icon is returned.
   */
  override fun getPromoIcon(): Icon = if (ProductBrandingProvider.instance.isPreview) {
    SmlIcons.PreviewBadge
  }
  else {
    EmptyIcon.create(16)
  }

  /**
   * Settings are treated as application level, even though the project is used for context sharing
   * and contributor components.
   */
  override fun isProjectLevel() = false

  /**
   * Intentionally empty here; the coroutine scope and listeners are tied to disposable instead.
   */
  override fun dispose() {
  }
}
