// Stand-in for the IntelliJ Platform's Messages (host, not served): modal message dialogs on JOptionPane.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

object Messages {
  const val OK: Int = 0
  const val YES: Int = 0
  const val NO: Int = 1
  const val CANCEL: Int = 2

  @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

  /** Returns [OK] or [CANCEL]. [project] only tells which window the dialog belongs to. */
  @JvmStatic fun showOkCancelDialog(
    project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?,
  ): Int {
    val choice = JOptionPane.showOptionDialog(
      null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon, arrayOf(okText, cancelText), okText,
    )
    return if (choice == 0) OK else CANCEL
  }

  @JvmStatic fun showErrorDialog(message: String, title: String) =
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE, getErrorIcon())

  /** Returns the text the user entered, or null when cancelled. */
  @JvmStatic fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?): String? =
    JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null) as String?
}
