// Stand-in for the IntelliJ Platform's BoundSearchableConfigurable (host, not served): a settings page built as a
// DialogPanel whose bindings do the apply, reset and modification check.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

abstract class BoundSearchableConfigurable(
  private val displayName: String, private val helpTopic: String?, private val id: String,
) : SearchableConfigurable {
  private var panel: DialogPanel? = null

  /** Lives from createComponent to disposeUIResources. */
  var disposable: Disposable? = null
    private set

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName
  fun getHelpTopic(): String? = helpTopic
  override fun getId(): String = id

  override fun createComponent(): JComponent {
    panel?.let { return it }
    disposable = Disposer.newDisposable("$id settings")
    return createPanel().also { panel = it }
  }

  override fun isModified(): Boolean = panel?.isModified() == true
  override fun apply() { panel?.apply() }
  override fun reset() { panel?.reset() }

  override fun disposeUIResources() {
    disposable?.let(Disposer::dispose)
    disposable = null
    panel = null
  }
}
