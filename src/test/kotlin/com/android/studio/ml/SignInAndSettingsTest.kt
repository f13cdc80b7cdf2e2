/*
 * Drives sign-in, sign-out, the privacy opt-out and the settings page against the started sample
 * project, waiting with `until` for effects that arrive asynchronously. Every test may change
 * shared application state (login, the active model provider, context sharing, smart suggestions),
 * and tearDown puts each of these back before disposing the disposable that owns the test scope
 * and any extension a test registers. Actions run by calling actionPerformed directly on an event
 * built from the project's data context, and Swing widgets are found by walking a container's
 * component tree.
 */
package com.android.studio.ml

import com.android.studio.ml.action.LoginToStudioBotAction
import com.android.studio.ml.action.LogoutAction
import com.android.studio.ml.action.ShowPrivacyOptOutAction
import com.android.studio.ml.bot.DefaultToDisabledStudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.android.studio.ml.settings.EditorAiAppSettings
import com.google.api.services.cloudcode_pa.v1internal.model.SetCodeAssistGlobalUserSettingRequest
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.LoginService
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginModelProvider
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.settings.AiPluginConfigurableContributor
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import java.awt.Container
import java.awt.Window
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sign-in, the notice to sign in again, the privacy opt-out and the settings page's contributed sections. */
class SignInAndSettingsTest {
  private val project = Host.start(Path.of("sample"))
  private val disposable = Disposer.newDisposable()
  /**
   * The scope belongs to `disposable`, so work launched on it by the actions ends when tearDown
   * disposes it.
   */
  private val scope = Host.scopeFor(disposable, "test")
  /**
   * Throws if no registered model provider is an AiPluginModelProvider; tests that need it make it
   * active themselves.
   */
  private val aiPlugin = ModelProvider.EP_NAME.extensionList.first { it is AiPluginModelProvider }
  private val appSettings = service<StudioBotAppSettings>()
  /**
   * Captured when the instance is built; JUnit 5 builds one instance per test, so tearDown
   * restores the mode each test started with.
   */
  private val sharing = appSettings.contextSharingMode

  @AfterEach
  fun tearDown() {
    // Only signs in again when authorization was lost, so a test that ends signed out leaves the
    // next test signed in.
    if (!Authenticator.current().isAuthorized) LoginService.logIn()
    appSettings.contextSharingMode = sharing
    service<EditorAiAppSettings>().enableSmartSuggestion = true
    // Makes the first registered provider active again, so the AI plug-in provider or a fake one
    // does not stay active into later tests.
    ModelProvider.setActiveModelProvider(ModelProvider.EP_NAME.extensionList.first())
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
    // Disposing last ends the scope and unregisters any provider registered with `disposable`.
    Disposer.dispose(disposable)
  }

  /**
   * Polls `check` on the calling thread every 50 ms for up to 30 s. withTimeoutOrNull yields null
   * only on timeout, which fails the assertion with `what`. For example, a check that first passes
   * at 150 ms is tried at 0, 50, 100 and 150 ms.
   */
  private fun until(what: String, check: () -> Boolean) =
    assertTrue(runBlocking { withTimeoutOrNull(30_000) { while (!check()) delay(50) } } != null, what)

  /**
   * Skips update, so a test that needs the action to be enabled asserts that separately first.
   */
  private fun run(action: AnAction) = action.actionPerformed(event())

  /**
   * A new event each time, so one update's presentation does not carry over to the next check.
   */
  private fun event() = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project))

  /**
   * Depth-first list of every descendant, children before their own children; the container itself
   * is left out.
   */
  private fun Container.tree(): List<java.awt.Component> = components.flatMap { listOf(it) + ((it as? Container)?.tree() ?: emptyList()) }

  private inline fun <reified T> Container.all(): List<T> = tree().filterIsInstance<T>()

  /**
   * Counts the sign-in notices shown so far; because earlier notices stay in the list, tests
   * compare against a count taken at the start.
   */
  private fun loginNotices() = Notification.shown.count {
    it.groupId == AiPluginNotificationService.GROUP_ID && it.title == SmlIjBundle.message("aiplugin.notification.login.title")
  }

  @Test
  fun `signing in from the status-bar menu authorizes the assistant and shows its tool window`() {
    // The login feature must be registered for the status-bar sign-in to reach the assistant.
    assertTrue(LoginFeature.EP_NAME.extensionList.any { it is StudioBotLoginFeature })
    val window = ToolWindowManagerEx.getInstanceEx(project).getToolWindow("StudioBot")!!
    // The frame's root pane answers the PROJECT key with this project, so the focused window
    // resolves to it.
    val frame = JFrame().apply {
      DataManager.registerDataProvider(rootPane, DataProvider { if (it == CommonDataKeys.PROJECT.name) project else null })
    }
    // Hiding the tool window first means the later visibility check proves that signing in showed
    // it.
    SwingUtilities.invokeAndWait { window.hide(null); frame.isVisible = true; frame.toFront() }
    try {
      // The feature shows the tool window of the most recently focused window's project.
      until("frame focused") { frame.isFocused }
      run(LogoutAction(scope))
      until("signed out") { !Authenticator.current().isLoggedIn }
      assertNull(Authenticator.current().oauthToken)
      // When signed out, the sign-in action must be enabled and visible.
      assertTrue(event().also { LoginToStudioBotAction(scope).update(it) }.presentation.isEnabledAndVisible)

      run(LoginToStudioBotAction(scope))
      until("authorized") { Authenticator.current().isAuthorized }
      // Authorization must carry the signed-in user's own token.
      assertEquals(LoginService.activeUser!!.oAuthToken, Authenticator.current().oauthToken)
      until("tool window shown") { window.isVisible }
    } finally {
      // Runs even when an assertion fails, so the frame does not stay open for later tests.
      SwingUtilities.invokeAndWait { frame.dispose() }
    }
  }

  @Test
  fun `losing authorisation asks once to sign in again`() {
    // Baseline count, since notices from earlier tests are still counted.
    val before = loginNotices()
    // Heard by the listener that plugin.xml's startup activity started.
    LoginService.logOut()
    until("sign-in notice") { loginNotices() > before }
    LoginService.logIn()
    // The listener runs on the EDT: let it see the sign-in before the next sign-out.
    repeat(2) { SwingUtilities.invokeAndWait {} }
    LoginService.logOut()
    until("second sign-in notice") { loginNotices() > before + 1 }
    // Waits a further 500 ms, then requires exactly two new notices, so each sign-out gives only
    // one.
    Thread.sleep(500)
    assertEquals(before + 2, loginNotices())
  }

  @Test
  fun `a free-tier user is offered the privacy opt-out, which the cloudcode_pa server stores`() {
    val action = ShowPrivacyOptOutAction(scope)
    // Runs update on a new event each time and reports whether the action would be shown and
    // enabled.
    fun offered() = event().also { action.update(it) }.presentation.isEnabledAndVisible
    // At the start the first registered provider is active, which offers no opt-out.
    assertFalse(offered(), "the default provider offers no opt-out")
    ModelProvider.setActiveModelProvider(aiPlugin)
    assertSame(aiPlugin.privacyOptOutSubmitter, PrivacyOptOutSubmitter.instance)
    // The back end answers with the free tier, whose privacy notice applies.
    val cloudProject = service<CaicProjectService>().caicProjectId
    // A state other than Ready gives null, which keeps the wait going; Ready only passes once its
    // project id matches the current cloud project.
    until("free tier ready") { (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready)?.cloudAiCompanionProjectId.let { it != null && it == cloudProject.value } }
    assertTrue(offered())

    val api = AiPluginApi.getInstance()
    try {
      run(action)
      // Waits for any dialog to be showing before trying to answer it.
      until("confirm dialog") { Window.getWindows().any { it is JDialog && it.isShowing } }
      // Clicks the button labelled with the look and feel's Yes text in the first showing dialog;
      // invokeLater returns at once, and the wait below checks the result.
      SwingUtilities.invokeLater {
        Window.getWindows().filterIsInstance<JDialog>().first { it.isShowing }.all<JButton>()
          .first { it.text == UIManager.getString("OptionPane.yesButtonText") }.doClick()
      }
      // Asks the server on each poll; a null value also keeps the wait going until it is false.
      until("opted out on the server") { runBlocking { api.getUserSettings(cloudProject.value).freeTierDataCollectionOptin } == false }
    } finally {
      // Always sets the server setting back to opted in, so later runs start from the same state.
      runBlocking {
        api.setUserSettings(SetCodeAssistGlobalUserSettingRequest().setCloudaicompanionProject(cloudProject.value).setFreeTierDataCollectionOptin(true))
      }
    }
  }

  @Test
  fun `the settings page shows the provider's cloud project section and follows sign-out and sign-in`() {
    ModelProvider.setActiveModelProvider(aiPlugin)
    assertTrue(ConfigurableContributor.getContributors().any { it is AiPluginConfigurableContributor })
    val page = StudioBotConfigurable(project)
    lateinit var labels: List<JLabel>
    // The page is built on the EDT; the label list is collected once, and `shows` reads each
    // label's current text, so later text changes are seen.
    SwingUtilities.invokeAndWait { labels = (page.createComponent() as Container).all<JLabel>() }
    fun shows(text: String) = labels.any { it.text == text }
    var offEdt = false
    // Sets offEdt if any label's text changes off the event thread; the flag is checked once
    // sign-in is shown again.
    labels.forEach { it.addPropertyChangeListener("text") { offEdt = offEdt || !SwingUtilities.isEventDispatchThread() } }
    try {
      // A blank stored id counts as none, matching the page's fallback text.
      val stored = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()?.takeIf { it.isNotBlank() }
      assertTrue(shows(SmlIjBundle.message("aiplugin.settings.title")))
      assertTrue(shows(stored ?: SmlIjBundle.message("aiplugin.settings.project.none")))
      // The rename section is hidden: no registered provider turns renames on.
      assertFalse(shows(StudioGeminiBundle.message("studio.gemini.settings.title")))

      LoginService.logOut()
      // The page must follow the sign-out without being rebuilt.
      until("signed out on the page") { shows(SmlBundle.message("sml.studiobot.settings.account.loggedOut")) }
      LoginService.logIn()
      val name = LoginService.activeUser!!.email
      until("signed in on the page") { shows(SmlBundle.message("sml.studiobot.settings.account.authorized", name)) }
      assertFalse(offEdt, "the page changed off the event thread")
    } finally {
      // Frees the page's UI even when an assertion fails.
      SwingUtilities.invokeAndWait { page.disposeUIResources() }
    }
  }

  @Test
  fun `the rename section is shown when the provider offers renames and its check box is saved`() {
    // A fake provider whose flags are all off except renames.
    val provider = object : FakeModelProvider("test.RenameModel") {
      override fun featureFlags(): StudioBotFlags = object : StudioBotFlags by DefaultToDisabledStudioBotFlags {
        override fun isRenameActionEnabled() = true
      }
    }
    // Registered with `disposable`, so tearDown removes it again.
    ApplicationManager.getApplication().extensionArea.getExtensionPoint<ModelProvider>(ModelProvider.EP_NAME.name).registerExtension(provider, disposable)
    ModelProvider.setActiveModelProvider(provider)
    appSettings.contextSharingMode = ContextSharingMode.AlwaysShare
    val onboarding = project.service<ActiveOnboardingProvider>().onboardingState
    // Waits until onboarding no longer needs to be shown; a null value also keeps the wait going.
    until("no onboarding pending") { onboarding.value.shouldShowOnboarding.value == false }

    // Builds, changes, applies and disposes the page all on the EDT.
    SwingUtilities.invokeAndWait {
      val page = StudioBotConfigurable(project)
      val box = (page.createComponent() as Container).all<JCheckBox>()
        .first { it.text == StudioGeminiBundle.message("studio.gemini.settings.rename.title") }
      // The box starts checked and enabled; clicking it unchecks it.
      assertTrue(box.isSelected && box.isEnabled)
      box.doClick()
      page.apply()
      page.disposeUIResources()
    }
    // A new settings instance reads the saved value, so unchecking the rename box must have saved
    // enableSmartSuggestion as false; tearDown sets it back to true.
    assertFalse(EditorAiAppSettings().enableSmartSuggestion, "read back from the settings file")
  }
}
