// Stand-in for the IntelliJ Platform's JBLabel (host, not served): a JLabel that can be made copyable and wrapping.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.SwingConstants

open class JBLabel(text: String, icon: Icon?, horizontalAlignment: Int) : JLabel(text, icon, horizontalAlignment) {
  constructor() : this("")
  constructor(text: String) : this(text, null, SwingConstants.LEADING)

  private var copyable = false
  private var autoWrapping = false

  /** A copyable label takes the keyboard focus, so its text can be reached and copied. */
  open fun setCopyable(copyable: Boolean): JBLabel = apply {
    this.copyable = copyable
    isFocusable = copyable
  }

  fun isCopyable(): Boolean = copyable

  /** With wrapping allowed, plain text is wrapped in html so that it breaks at the label's width. */
  fun setAllowAutoWrapping(allow: Boolean): JBLabel = apply {
    autoWrapping = allow
    setText(text)
  }

  override fun setText(text: String?) {
    val wrapped = if (autoWrapping && text != null && !text.startsWith("<html>", ignoreCase = true)) "<html>$text</html>" else text
    super.setText(wrapped)
  }
}
