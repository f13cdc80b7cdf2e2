// Stand-in for the IntelliJ Platform's DaemonCodeAnalyzer (host, not served): restart requests go to the host's listeners.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.psi.PsiFile
import java.util.concurrent.CopyOnWriteArrayList

class DaemonCodeAnalyzer private constructor() {
  /** Host hook: called with each file whose highlighting must be redone. */
  val restartListeners = CopyOnWriteArrayList<(PsiFile) -> Unit>()

  fun restart(file: PsiFile) = restartListeners.forEach { it(file) }

  companion object {
    private val KEY = Key.create<DaemonCodeAnalyzer>("DaemonCodeAnalyzer")
    @JvmStatic fun getInstance(project: Project): DaemonCodeAnalyzer =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, DaemonCodeAnalyzer())
  }
}
