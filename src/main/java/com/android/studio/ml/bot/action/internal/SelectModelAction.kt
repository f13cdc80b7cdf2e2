package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.ModelProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/** Internal action: switches the active model provider among the registered ones. */
class SelectModelAction : AnAction("Select Model...") {
  override fun actionPerformed(e: AnActionEvent) {
    if (GraphicsEnvironment.isHeadless()) return
    val names = getAvailableModelProviderNames()
    if (names.isEmpty()) return
    val current = ModelProvider.activeModelProvider().displayName()
    val picked = JOptionPane.showInputDialog(
      null, "Model:", "Select Model", JOptionPane.QUESTION_MESSAGE, null, names.toTypedArray(), current,
    ) as? String ?: return
    setActiveModelProvider(picked)
  }

  companion object {
    /** The display names of the registered model providers. */
    fun getAvailableModelProviderNames(): List<String> = ModelProvider.EP_NAME.extensionList.map { it.displayName() }

    /** The provider whose display name (ignoring case) or id is [name], or null. */
    fun findModelProviderByName(name: String): ModelProvider? =
      ModelProvider.EP_NAME.extensionList.firstOrNull { it.displayName().equals(name, ignoreCase = true) || it.id == name }

    /** Makes the provider named [name] the active one; false when there is no such provider. */
    fun setActiveModelProvider(name: String): Boolean {
      val provider = findModelProviderByName(name) ?: return false
      ModelProvider.setActiveModelProvider(provider)
      return true
    }
  }
}
