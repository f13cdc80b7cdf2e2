// Stand-in for the IntelliJ Platform's ShowSettingsUtil (host, not served): opens one settings page in a dialog, or the
// host's Settings dialog through a hook the host (the launcher) sets.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel

open class ShowSettingsUtil {
  /** Opens the host's Settings dialog on the first page that [select] accepts. */
  fun interface SettingsDialog {
    fun show(project: Project?, select: (Configurable) -> Boolean)
  }

  fun showSettingsDialog(project: Project?, toSelect: Class<out Configurable>) = openSettings(project) { toSelect.isInstance(it) }

  fun showSettingsDialog(project: Project?, nameToSelect: String) =
    openSettings(project) { (it as? ConfigurableWithId)?.getId() == nameToSelect || it.getDisplayName() == nameToSelect }

  private fun openSettings(project: Project?, select: (Configurable) -> Boolean) {
    val dialog = settingsDialog ?: throw IllegalStateException("The host has no Settings dialog")
    dialog.show(project, select)
  }

  /**
   * Shows [configurable] alone in a modal dialog; [advancedInitialization] runs once its component exists.
   * Returns true when the user confirmed (and the values were stored).
   */
  open fun editConfigurable(project: Project?, configurable: Configurable, advancedInitialization: Runnable?): Boolean {
    val component = configurable.createComponent() ?: return false
    configurable.reset()
    advancedInitialization?.run()
    var confirmed = false
    val dialog = JDialog(null as java.awt.Frame?, configurable.getDisplayName(), true)
    val ok = JButton("OK").apply {
      addActionListener {
        try {
          if (configurable.isModified()) configurable.apply()
          confirmed = true
          dialog.dispose()
        } catch (e: ConfigurationException) {
          Messages.showErrorDialog(e.message ?: "", e.title ?: configurable.getDisplayName())
        }
      }
    }
    val cancel = JButton("Cancel").apply { addActionListener { dialog.dispose() } }
    dialog.contentPane.add(component, BorderLayout.CENTER)
    dialog.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(ok); add(cancel) }, BorderLayout.SOUTH)
    dialog.rootPane.defaultButton = ok
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    try {
      dialog.isVisible = true
    } finally {
      configurable.disposeUIResources()
    }
    return confirmed
  }

  fun editConfigurable(project: Project?, configurable: Configurable): Boolean = editConfigurable(project, configurable, null)

  companion object {
    /** Set by the host: its Settings dialog. */
    @JvmStatic var settingsDialog: SettingsDialog? = null

    private val instance = ShowSettingsUtil()
    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
