// Stand-in for the IntelliJ Platform's schemes panel (host, not served): SimpleSchemesPanel, AbstractSchemeActions and
// SchemesModel, only the members this plug-in calls. The panel is a combo box of schemes above a toolbar.
package com.intellij.application.options.schemes

import com.intellij.openapi.options.Scheme
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel

/** What may be done to the schemes a panel shows. */
interface SchemesModel<T : Scheme> {
  fun canDuplicateScheme(scheme: T): Boolean
  fun canResetScheme(scheme: T): Boolean
  fun canDeleteScheme(scheme: T): Boolean
  fun isProjectScheme(scheme: T): Boolean
  fun canRenameScheme(scheme: T): Boolean
  fun containsScheme(name: String, projectScheme: Boolean): Boolean
  fun differsFromDefault(scheme: T): Boolean
  fun removeScheme(scheme: T)
}

/** What the panel does when the user acts on a scheme. */
abstract class AbstractSchemeActions<T : Scheme> protected constructor(protected val schemesPanel: SimpleSchemesPanel<T>) {
  protected abstract fun resetScheme(scheme: T)
  protected abstract fun duplicateScheme(scheme: T, newName: String)
  protected abstract fun onSchemeChanged(scheme: T?)
  protected abstract fun renameScheme(scheme: T, newName: String)
  protected abstract fun getSchemeType(): Class<T>

  internal fun schemeChanged(scheme: T?) = onSchemeChanged(scheme)
}

abstract class SimpleSchemesPanel<T : Scheme> : JPanel(BorderLayout()) {
  private val comboModel = DefaultComboBoxModel<T>()
  private val combo = JComboBox(comboModel)
  private val toolbar: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
  private val actions: AbstractSchemeActions<T> by lazy { createSchemeActions() }
  private var resetting = false

  protected abstract fun getSchemeTypeName(): String
  abstract fun getModel(): SchemesModel<T>
  protected abstract fun supportsProjectSchemes(): Boolean
  protected abstract fun highlightNonDefaultSchemes(): Boolean
  abstract fun useBoldForNonRemovableSchemes(): Boolean
  protected abstract fun createSchemeActions(): AbstractSchemeActions<T>

  init {
    val row = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0))
    val label = JLabel()
    row.add(label)
    row.add(combo)
    row.add(toolbar)
    add(row, BorderLayout.CENTER)
    combo.renderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
        super.getListCellRendererComponent(list, value, index, selected, focus)
        @Suppress("UNCHECKED_CAST") val scheme = value as T? ?: return this
        val model = getModel()
        val suffix = if (supportsProjectSchemes() && model.isProjectScheme(scheme)) " (project)" else ""
        text = scheme.getName() + suffix
        val bold = useBoldForNonRemovableSchemes() && !model.canDeleteScheme(scheme)
        font = font.deriveFont(if (bold) Font.BOLD else Font.PLAIN)
        if (highlightNonDefaultSchemes() && model.differsFromDefault(scheme)) foreground = java.awt.Color(0x2470B3)
        return this
      }
    }
    combo.addActionListener {
      if (!resetting) {
        @Suppress("UNCHECKED_CAST")
        actions.schemeChanged(combo.selectedItem as T?)
      }
    }
  }

  private val label get() = (getComponent(0) as JPanel).getComponent(0) as JLabel

  // The type name is an abstract member: it is read once the subclass is built and the panel is shown.
  override fun addNotify() {
    super.addNotify()
    label.text = getSchemeTypeName() + ":"
  }

  /** The toolbar of scheme actions next to the combo box. */
  fun getToolbar(): JComponent = toolbar

  /** Shows [schemes], keeping the selection when it is still among them; reports no change. */
  fun resetSchemes(schemes: Collection<T>) {
    resetting = true
    try {
      val selected = combo.selectedItem
      comboModel.removeAllElements()
      schemes.forEach(comboModel::addElement)
      if (selected != null && schemes.contains(selected)) combo.selectedItem = selected
    } finally {
      resetting = false
    }
  }

  /** Selects [scheme] and reports the change. */
  fun selectScheme(scheme: T?) {
    combo.selectedItem = scheme
  }

  fun getSelectedScheme(): T? {
    @Suppress("UNCHECKED_CAST")
    return combo.selectedItem as T?
  }
}
