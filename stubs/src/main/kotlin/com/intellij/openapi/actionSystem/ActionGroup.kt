// Stand-in for the IntelliJ Platform's action groups and separators (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class ActionGroup @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon) {
  var isPopup: Boolean = false

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

/** A group that holds its children in order. */
open class DefaultActionGroup() : ActionGroup() {
  private val children = ArrayList<AnAction>()

  constructor(vararg actions: AnAction) : this() { children.addAll(actions) }
  constructor(actions: List<AnAction>) : this() { children.addAll(actions) }

  fun addAction(action: AnAction) { children.add(action) }
  fun add(action: AnAction) { children.add(action) }
  fun addSeparator() { children.add(Separator.getInstance()) }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

/** An element of a group that shows but does nothing. */
open class DecorativeElement : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

class Separator @JvmOverloads constructor(val text: String? = null) : DecorativeElement() {
  companion object {
    private val INSTANCE = Separator()
    @JvmStatic fun getInstance(): Separator = INSTANCE
    @JvmStatic fun create(): Separator = INSTANCE
    @JvmStatic fun create(text: String?): Separator = if (text.isNullOrEmpty()) INSTANCE else Separator(text)
  }
}
