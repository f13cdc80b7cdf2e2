// Stand-in for the IntelliJ Platform's DumbAwareAction and LightEditActionFactory (host, not served): only the members this plug-in calls.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.function.Consumer
import javax.swing.Icon

/** An action that also runs while indexes are being built. */
abstract class DumbAwareAction : AnAction, DumbAware {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
}

object LightEditActionFactory {
  @JvmStatic
  fun create(consumer: Consumer<in AnActionEvent>): DumbAwareAction = object : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) = consumer.accept(e)
  }
}
