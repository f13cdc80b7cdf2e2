package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Checks that the user's tier and project can be used: the project answers LoadCodeAssist (client side), and a tier
 * other than the free one needs a licence, which is checked and, here, always refused ([licenseIssue]).
 */
@Service
class HealthChecker(private val coroutineScope: CoroutineScope) {
  private val logger = Logger.getInstance(HealthChecker::class.java)
  private val _licenseIssue = MutableStateFlow<ModelIssue.LicensingIssue?>(null)
  private var backgroundCheck: Job? = null

  /** The current issue; an Error blocks the assistant. */
  val licenseIssue: StateFlow<ModelIssue.LicensingIssue?> = _licenseIssue.asStateFlow()

  init {
    // The tier can change while onboarding stays done (a reload that answers another tier for the project in
    // settings); its licence is checked then too.
    UserTierService.getInstance().currentState.filterIsInstance<UserTierService.State.Ready>()
      .onEach { checkLicense(it.currentUserTier.id) }
      .launchIn(coroutineScope)
  }

  fun clearResults() {
    backgroundCheck?.cancel()
    _licenseIssue.value = null
  }

  /** Checks the current tier's licence and the project in settings, without blocking. */
  fun healthCheckInBackground() {
    backgroundCheck?.cancel()
    backgroundCheck = coroutineScope.launch {
      checkLicense(UserTierService.getInstance().getCurrentUserTierId())
      if (_licenseIssue.value != null) return@launch
      val projectId = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
      if (projectId.isNullOrBlank()) return@launch
      try {
        clientSideHealthCheck(projectId)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.warn("Health check of project $projectId failed", e)
        _licenseIssue.value = ModelIssue.LicensingIssue(
          SmlIjBundle.message("aiplugin.healthCheck.failed.text", projectId, e.message ?: e.javaClass.simpleName),
          null,
          ModelError.Severity.Warning,
        )
      }
    }
  }

  /** Throws when [projectId] can't be used for the assistant. */
  suspend fun clientSideHealthCheck(projectId: String) {
    val response = AiPluginApi.getInstance().loadCodeAssist(
      LoadCodeAssistRequest().setCloudaicompanionProject(projectId).setMetadata(PluginInfoUtil.buildClientMetadata())
    )
    checkNotNull(response.currentTier) { "Project $projectId has no tier" }
  }

  /** Records the outcome of onboarding to [tierId]: the project the server chose and the tier's licence. */
  fun handleServerSideHealthCheckResponse(tierId: String?, response: OnboardUserResponse) {
    if (response.cloudaicompanionProject?.id.isNullOrBlank()) {
      _licenseIssue.value = ModelIssue.LicensingIssue(
        SmlIjBundle.message("aiplugin.healthCheck.noProject.text"), null, ModelError.Severity.Warning
      )
      return
    }
    checkLicense(tierId)
  }

  private fun checkLicense(tierId: String?) {
    if (tierId == null || tierId == FREE_TIER_ID) {
      _licenseIssue.value = null
      return
    }
    // There is no licence server to ask here: a paid tier's licence is refused.
    logger.info("No licence for tier $tierId")
    _licenseIssue.value = ModelIssue.LicensingIssue(
      SmlIjBundle.message("aiplugin.completion.statusBarWidget.status.subscriptionRequired"),
      null,
      ModelError.Severity.Error,
    )
  }

  companion object {
    /** The tier that needs no licence. */
    const val FREE_TIER_ID = "free-tier"
  }
}
