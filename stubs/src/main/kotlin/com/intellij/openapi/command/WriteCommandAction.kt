// Stand-in for the IntelliJ Platform's WriteCommandAction (host, not served): only the members this plug-in calls.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.ThrowableRunnable

/** Runs code as an undoable command in a write action. */
object WriteCommandAction {
  @JvmStatic
  fun runWriteCommandAction(project: Project?, runnable: Runnable) = Builder(project).run(ThrowableRunnable<RuntimeException> { runnable.run() })

  @JvmStatic
  fun writeCommandAction(project: Project?, vararg files: PsiFile): Builder = Builder(project)

  class Builder internal constructor(private val project: Project?) {
    private var name: String? = null

    fun withName(name: String?): Builder = apply { this.name = name }

    /** Runs [action] as a command in a write action; what it throws reaches the caller. */
    fun <E : Throwable> run(action: ThrowableRunnable<E>) {
      var error: Throwable? = null
      val app = ApplicationManager.getApplication()
      val body = Runnable { app.runWriteAction(Runnable { try { action.run() } catch (t: Throwable) { error = t } }) }
      val processor = app.getService(CommandProcessor::class.java)
      if (processor != null) processor.executeCommand(project, body, name, null) else body.run()
      error?.let { throw it }
    }
  }
}
