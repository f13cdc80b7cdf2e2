package com.android.studio.ml.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/**
 * Lets the user pick one of [modules] that pass [filter]. A single candidate is returned without
 * asking; no candidate, a dismissed chooser or a headless session (without a usable [preselected])
 * give null.
 */
fun selectModule(
  project: Project,
  preselected: Module? = null,
  title: String = "Select Module",
  message: String? = null,
  modules: List<Module> = ModuleManager.getInstance(project).modules.toList(),
  filter: (Module) -> Boolean = { true },
): Module? {
  val candidates = modules.filter(filter).sortedBy { it.name }
  if (candidates.size <= 1) return candidates.firstOrNull()
  val initial = preselected?.takeIf { it in candidates }
  if (GraphicsEnvironment.isHeadless()) return initial
  val names = candidates.map { it.name }.toTypedArray<Any>()
  val picked = JOptionPane.showInputDialog(
    null, message ?: "Module:", title, JOptionPane.QUESTION_MESSAGE, null, names, (initial ?: candidates.first()).name,
  )
  return candidates.firstOrNull { it.name == picked }
}
