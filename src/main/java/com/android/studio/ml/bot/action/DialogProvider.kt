package com.android.studio.ml.bot.action

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/** Asks the user what an insertion needs to know. */
interface DialogProvider {
  /** The name for a new file (without extension); [initialName] is proposed. Null when the user cancels. */
  fun askFileName(project: Project, title: String, initialName: String?): String?
}

/** Shows no dialog: takes the proposed name (tests, headless runs). */
object NoDialogsDialogProvider : DialogProvider {
  override fun askFileName(project: Project, title: String, initialName: String?): String? = initialName
}

/** Asks with an input dialog; headless sessions take the proposed name. */
object DefaultDialogProvider : DialogProvider {
  override fun askFileName(project: Project, title: String, initialName: String?): String? {
    if (GraphicsEnvironment.isHeadless()) return initialName
    val name = JOptionPane.showInputDialog(null, "File name:", title, JOptionPane.QUESTION_MESSAGE, null, null, initialName ?: "")
    return (name as? String)?.trim()?.takeIf { it.isNotEmpty() }
  }
}
