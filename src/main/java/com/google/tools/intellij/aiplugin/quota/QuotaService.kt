package com.google.tools.intellij.aiplugin.quota

import com.android.studio.ml.CompletionModel
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the completion quota is used up: set by a RESOURCE_EXHAUSTED answer, reset by the next success. */
@Service
class QuotaService {
  companion object {
    @JvmStatic fun getInstance(): QuotaService = service()

    // Named apart on the JVM: the getter would clash with getInstance().
    @get:JvmName("instance") val instance: QuotaService get() = getInstance()
  }

  private val _quotaStatus = MutableStateFlow<CompletionModel.QuotaStatus>(CompletionModel.QuotaStatus.OK)
  val quotaStatus: StateFlow<CompletionModel.QuotaStatus> = _quotaStatus.asStateFlow()

  fun resetCompletionQuotaLimit() {
    _quotaStatus.value = CompletionModel.QuotaStatus.OK
  }

  fun setCompletionQuotaLimitExhausted(e: GoogleJsonResponseException) {
    _quotaStatus.value = CompletionModel.QuotaStatus.QuotaLimitReached(
      SmlIjBundle.message("aiplugin.quota.exhausted.text"),
      e.details?.message ?: e.statusMessage ?: SmlIjBundle.message("aiplugin.quota.exhausted.text"),
    )
  }
}
