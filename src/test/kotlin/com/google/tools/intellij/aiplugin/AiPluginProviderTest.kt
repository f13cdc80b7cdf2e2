/*
 * Drives the cloudcode_pa model provider against CloudCodeServer on loopback. Tier, onboarding and
 * settings state are shared, and each test leaves it on the free tier. waitFor polls a condition
 * every 50 ms for up to 30 seconds and fails with the tier state in its message. onEdt runs a
 * block on the EDT and returns its value. refreshTiers fires RefreshUserTierAction with the
 * project's data context. The tests cover activation by registry key with a streamed answer,
 * onboarding through the tier page and through the project page with tiers off, and a paid-tier
 * project.
 */
package com.google.tools.intellij.aiplugin

import cloudcode.CloudCodeServer
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingState
import com.google.tools.intellij.aiplugin.onboarding.GcpProjectOnboardingPage
import com.google.tools.intellij.aiplugin.onboarding.GcpProjectSelectionPage
import com.google.tools.intellij.aiplugin.onboarding.RefreshUserTierAction
import com.google.tools.intellij.aiplugin.onboarding.TierBasedOnboardingPage
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.nio.file.Path
import java.util.UUID
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import launcher.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The cloudcode_pa provider as plugin.xml registers it, against the loopback CloudCodeServer. */
class AiPluginProviderTest {
  private val project = Host.start(Path.of("sample"))
  /**
   * Found on the extension point by id, so it is the registered instance, which the registry test
   * compares by identity.
   */
  private val provider = ModelProvider.EP_NAME.extensionList.first { it.id == "com.google.tools.intellij.aiplugin.AiPlugin" }
  private val tiers = UserTierService.getInstance()
  /**
   * Name of the server flag that the no-tiers test switches off in CloudCodeServer.flags.
   */
  private val tiersFlagName = FeatureFlagsService.enableFreeTier.experimentName

  private fun waitFor(what: String, check: () -> Boolean) = runBlocking {
    // Gives true on success; on timeout withTimeoutOrNull yields null and error throws, naming
    // what was awaited and the tier state at that moment.
    withTimeoutOrNull(30_000) { while (!check()) delay(50); true } ?: error("Timed out waiting for $what (tier ${tiers.currentState.value})")
  }

  private fun <T> onEdt(get: () -> T): T {
    var value: T? = null
    SwingUtilities.invokeAndWait { value = get() }
    // value is set by the EDT block before invokeAndWait returns, so the cast gives the block's
    // result, null included for a nullable T.
    @Suppress("UNCHECKED_CAST") return value as T
  }

  /**
   * Unlike the helpers in the other tests, this leaves the container itself out and lists only its
   * descendants, depth first.
   */
  private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

  private fun refreshTiers() = RefreshUserTierAction()
    .actionPerformed(AnActionEvent.createFromDataContext("test", null, SimpleDataContext.getProjectContext(project)))

  /**
   * True only when the tier service is Ready on the server's free tier and onboarding is
   * ONBOARDED; any other state, Unknown included, gives false.
   */
  private fun onboardedOnFreeTier() = (tiers.currentState.value as? UserTierService.State.Ready)?.currentUserTier?.id ==
    CloudCodeServer.FREE_TIER && AiPluginOnboardingState.getInstance().currentState.value == OnboardingState.State.ONBOARDED

  @Test
  fun `the registry key makes the cloudcode_pa provider active and its model answers over loopback from the prompt`() {
    val key = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
    val before = key.asString()
    // The provider under test must not already be the default, so that setting the key is what
    // makes it active.
    assertNotEquals(provider.id, ModelProvider.activeModelProvider().id, "AIDA stays the default")
    try {
      key.setValue(provider.id)
      assertSame(provider, ModelProvider.activeModelProvider())
      val prompt = PromptBuilderImpl(project).apply { userMessage { text("Which tier am I on?") } }.build()
      val answer = runBlocking { ModelProvider.activeModelProvider().model.generateContent(prompt).filterIsInstance<Content.TextContent>().toList() }
      // The answer must come back as exactly one text part, and that part must contain the
      // question.
      assertTrue("Which tier am I on?" in answer.single().text, answer.single().text)
      // orEmpty turns a missing traceId into an empty string, so the check fails whether the id is
      // absent or blank.
      assertTrue((answer.single().metadata["traceId"] as String?).orEmpty().isNotBlank(), "trace id header of the server's answer")
    } finally {
      // The previous key value is put back even when an assertion fails, so later tests keep the
      // default provider.
      key.setValue(before)
    }
  }

  @Test
  fun `the tier page walks loadCodeAssist and onboardUser to the free tier and onboarding ends with its project`() {
    val page = provider.createOnboardingProvider(project).createPage(0, project) as TierBasedOnboardingPage
    // The page's Swing component is created on the EDT.
    onEdt { page.createSwingPageComponent() }
    try {
      refreshTiers()
      waitFor("the free tier") { onboardedOnFreeTier() }
      val ready = tiers.currentState.value as UserTierService.State.Ready
      // The project comes from onboardUser: the service chose it for the free tier.
      assertEquals("free-tier-" + System.getProperty("user.name", "user"), ready.cloudAiCompanionProjectId)
      assertEquals(ready.cloudAiCompanionProjectId, service<CaicProjectService>().caicProjectId.value)
      assertTrue(ready.privacyNotice != null, "the free tier shows its privacy notice")
      waitFor("Ready") { provider.state == ModelProvider.State.Ready }
    } finally {
      page.onNavigateAway()
    }
  }

  @Test
  fun `without tiers the project page's select button stores the chosen project and onboarding ends with it`() {
    val settings = AiPluginSettingsProvider.getInstance()
    val before = settings.getCaicProjectIdStoredInSettings()
    val chosen = "my-project-" + UUID.randomUUID()
    // getValue throws if the server has no such flag; the current value is kept for finally.
    val tiersFlag = CloudCodeServer.flags.getValue(tiersFlagName)
    CloudCodeServer.flags[tiersFlagName] = false
    try {
      // Clearing the stored project id leaves onboarding only the project picked in the dialog.
      settings.updateCaicProjectId(null)
      // refresh makes the client reread the flags, after which tier-aware onboarding must be off
      // and the tier state Unknown.
      ExperimentationCacheService.getInstance().refresh()
      waitFor("tiers off") { !FeatureFlagsService.getInstance().tierAwareOnboardingEnabled() && tiers.currentState.value == UserTierService.State.Unknown }
      val page = provider.createOnboardingProvider(project).createPage(0, project) as GcpProjectOnboardingPage
      waitFor("onboarding") { AiPluginOnboardingState.getInstance().currentState.value == OnboardingState.State.ONBOARDING }
      // Forward navigation stays blocked until a project is chosen.
      assertTrue(!page.canNavigateForward.value)
      val selection = onEdt { page.createSwingPageComponent() as GcpProjectSelectionPage }
      // invokeLater lets the test thread go on to fill the dialog the click opens; invokeAndWait
      // would wait for the click to return.
      SwingUtilities.invokeLater { selection.selectProjectButton.doClick() }
      // The button asks for the project id in a dialog: type it and press OK.
      waitFor("the project dialog") { Window.getWindows().any { it is JDialog && it.isShowing } }
      SwingUtilities.invokeAndWait {
        val dialog = Window.getWindows().first { it is JDialog && it.isShowing } as JDialog
        dialog.all().filterIsInstance<JTextField>().first().text = chosen
        // The OK button is found by the look and feel's own OptionPane label rather than a fixed
        // string.
        dialog.all().filterIsInstance<JButton>().first { it.text == UIManager.getString("OptionPane.okButtonText") }.doClick()
      }
      waitFor("the chosen project") { page.canNavigateForward.value && provider.state == ModelProvider.State.Ready }
      assertEquals(chosen, service<CaicProjectService>().caicProjectId.value)
      assertTrue(onEdt { selection.selectedProjectLabel.isVisible && chosen in selection.selectedProjectLabel.text })
      page.onNavigateAway()
    } finally {
      CloudCodeServer.flags[tiersFlagName] = tiersFlag
      settings.updateCaicProjectId(before)
      ExperimentationCacheService.getInstance().refresh()
      // finally waits until the provider is back on the free tier and onboarded, the state the
      // other tests start from.
      waitFor("the free tier again") { onboardedOnFreeTier() }
    }
  }

  @Test
  fun `a project on a paid tier leaves the provider missing its subscription`() {
    val settings = AiPluginSettingsProvider.getInstance()
    val before = settings.getCaicProjectIdStoredInSettings()
    val paid = "paid-" + UUID.randomUUID()
    // The loopback server is told that this project is on the standard tier.
    CloudCodeServer.projectTiers[paid] = CloudCodeServer.STANDARD_TIER
    try {
      settings.updateCaicProjectId(paid)
      // Retry (the error banner's action) while the tier machine still answers from the project it saw before.
      var state: ModelProvider.State? = null
      waitFor("the licence check") {
        // While the tier service still reports the free tier, refreshTiers fires again; each poll
        // also records the provider's state for the check below.
        if (tiers.getCurrentUserTierId() == CloudCodeServer.FREE_TIER) refreshTiers()
        state = provider.state
        state is ModelProvider.State.MissingRequirements && tiers.getCurrentUserTierId() == CloudCodeServer.STANDARD_TIER
      }
      // MissingRequirements must carry the subscription-required status text from SmlIjBundle.
      assertEquals(SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.subscriptionRequired"),
        (state as ModelProvider.State.MissingRequirements).statusMessage)
    } finally {
      CloudCodeServer.projectTiers.remove(paid)
      settings.updateCaicProjectId(before)
      // Retried for the same reason as above: the first reload may still send the paid project.
      waitFor("the free tier again") {
        // Same retry as above in reverse: refresh while the tier still reads standard, until the
        // provider is on the free tier, onboarded and Ready.
        if (tiers.getCurrentUserTierId() == CloudCodeServer.STANDARD_TIER) refreshTiers()
        onboardedOnFreeTier() && provider.state == ModelProvider.State.Ready
      }
    }
  }
}
