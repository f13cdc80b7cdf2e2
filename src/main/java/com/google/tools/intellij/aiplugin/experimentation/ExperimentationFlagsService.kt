package com.google.tools.intellij.aiplugin.experimentation

import com.google.api.services.cloudcode_pa.v1internal.model.Flag
import com.google.api.services.cloudcode_pa.v1internal.model.ListExperimentsRequest
import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.feedback.AiPluginBackendLogger
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The experiment flags the back end's listExperiments returned last; fetched once on creation and on [refresh]. */
@Service
class ExperimentationCacheService(private val coroutineScope: CoroutineScope) {
  companion object {
    @JvmStatic fun getInstance(): ExperimentationCacheService = service()
  }

  private val _currentFlags = MutableStateFlow<List<Flag>>(emptyList())
  val currentFlags: StateFlow<List<Flag>> = _currentFlags.asStateFlow()

  /** Counts the refreshes asked for, so that an older one answering later keeps its flags out. */
  private val refreshes = AtomicInteger()

  init {
    refresh()
  }

  fun refresh() {
    val refresh = refreshes.incrementAndGet()
    coroutineScope.launch {
      try {
        val response = AiPluginApi.getInstance().listExperiments(ListExperimentsRequest().setMetadata(PluginInfoUtil.buildClientMetadata()))
        if (refresh == refreshes.get()) _currentFlags.value = response.flags.orEmpty()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        AiPluginBackendLogger.INSTANCE.warn("ListExperiments failed", e)
      }
    }
  }
}

/** Values of experiment flags: the fetched value, else the flag's production default. */
@Service
class ExperimentationFlagsService {
  private val cache get() = ExperimentationCacheService.getInstance()

  /** Emits each new set of fetched flags. */
  val flagsUpdates: Flow<List<Flag>> get() = cache.currentFlags

  fun getValue(flag: ExperimentFlag<Boolean>): Boolean = valueIn(cache.currentFlags.value, flag)

  internal fun valueIn(flags: List<Flag>, flag: ExperimentFlag<Boolean>): Boolean =
    flags.firstOrNull { it.name == flag.experimentName }?.boolValue ?: flag.productionDefault
}

/** The value of [flag], now and after each change. */
fun valueUpdates(service: ExperimentationFlagsService, flag: ExperimentFlag<Boolean>): Flow<Boolean> =
  service.flagsUpdates.map { service.valueIn(it, flag) }.distinctUntilChanged()
