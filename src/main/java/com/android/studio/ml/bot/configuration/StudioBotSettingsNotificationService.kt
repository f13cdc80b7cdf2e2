package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** Tells listeners that the assistant's settings (or what they depend on) changed. */
@Service(Service.Level.APP)
class StudioBotSettingsNotificationService {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  /** Calls [listener] on each change until [parent] is disposed. */
  fun addListener(parent: Disposable, listener: () -> Unit) {
    listeners += listener
    Disposer.register(parent) { listeners -= listener }
  }

  fun notifySettingsUpdated() {
    listeners.forEach { it() }
  }

  companion object {
    @JvmStatic fun getInstance(): StudioBotSettingsNotificationService = service()
  }
}
