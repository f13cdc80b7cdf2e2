// Stand-in for the IntelliJ Platform's JBList (host, not served): a plain JList.
package com.intellij.ui.components

import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.ListModel

open class JBList<E>(model: ListModel<E>) : JList<E>(model) {
  constructor() : this(DefaultListModel<E>())
  constructor(items: Collection<E>) : this(DefaultListModel<E>().apply { addAll(items) })
}
