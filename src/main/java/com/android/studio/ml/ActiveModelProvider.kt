package com.android.studio.ml

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Told when the active model provider was switched. */
interface ActiveModelProviderChangeNotifier {
  fun notifyActiveModelProviderChange()
}

/**
 * Follows [ModelProvider.activeModelProvider] as a flow, so that views can react when the user
 * switches the model provider.
 */
@Service(Service.Level.APP)
class ActiveModelProvider : ActiveModelProviderChangeNotifier {
  private val _modelProvider = MutableStateFlow(ModelProvider.activeModelProvider())

  /** The active model provider. */
  val modelProvider: StateFlow<ModelProvider> = _modelProvider.asStateFlow()

  override fun notifyActiveModelProviderChange() {
    _modelProvider.value = ModelProvider.activeModelProvider()
  }
}
