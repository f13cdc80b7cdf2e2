// Stand-in for the IntelliJ Platform's Task (cut down in the kotlin-compiler jar): keeps every member of the jar's copy
// and adds the Backgroundable(project, title, canBeCancelled) constructor this plug-in calls.
package com.intellij.openapi.progress

import com.intellij.openapi.application.EdtReplacementThread
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import javax.swing.JComponent

abstract class Task private constructor(
  @JvmField protected val myProject: Project?,
  @JvmField protected val myParentComponent: JComponent?,
  @JvmField protected var myTitle: String,
  private val myCanBeCancelled: Boolean,
) : Progressive, TaskInfo {
  open fun onCancel() {}
  open fun onSuccess() {}
  open fun onThrowable(error: Throwable) { LOG.error(error) }
  open fun onFinished() {}
  open fun whereToRunCallbacks(): EdtReplacementThread = EdtReplacementThread.EDT

  fun getProject(): Project? = myProject
  fun getParentComponent(): JComponent? = myParentComponent
  fun getTitle(): String = myTitle
  /**
   * This is fixed English text, while the platform's Task returns its localized Cancel button text
   * here.
   */
  fun getCancelText(): String = "Cancel"
  /** The host's core application calls itself headless; the host has a UI whenever there is a display. */
  open fun isHeadless(): Boolean = java.awt.GraphicsEnvironment.isHeadless()
  fun isCancellable(): Boolean = myCanBeCancelled
  abstract fun isModal(): Boolean
  fun asModal(): Modal = this as? Modal ?: throw IllegalStateException("Not a modal task: $this")
  fun asBackgroundable(): Backgroundable = this as? Backgroundable ?: throw IllegalStateException("Not a backgroundable task: $this")

  abstract class Modal : Task {
    constructor(project: Project?, title: String, canBeCancelled: Boolean) : super(project, null, title, canBeCancelled)
    constructor(project: Project?, parentComponent: JComponent?, title: String, canBeCancelled: Boolean) :
      super(project, parentComponent, title, canBeCancelled)

    final override fun isModal(): Boolean = true
  }

  abstract class Backgroundable : Task, PerformInBackgroundOption {
    private val myBackgroundOption: PerformInBackgroundOption?

    @JvmOverloads
    constructor(project: Project?, title: String, canBeCancelled: Boolean = true, backgroundOption: PerformInBackgroundOption? = null) :
      super(project, null, title, canBeCancelled) { myBackgroundOption = backgroundOption }

    constructor(project: Project?, parentComponent: JComponent?, title: String, canBeCancelled: Boolean, backgroundOption: PerformInBackgroundOption?) :
      super(project, parentComponent, title, canBeCancelled) { myBackgroundOption = backgroundOption }

    override fun shouldStartInBackground(): Boolean = myBackgroundOption?.shouldStartInBackground() ?: true
    final override fun isModal(): Boolean = false
    open fun isConditionalModal(): Boolean = false
  }

  /** A modal task that computes a value. */
  abstract class WithResult<T, E : Exception> protected constructor(project: Project?, title: String, canBeCancelled: Boolean) :
    Modal(project, title, canBeCancelled) {
    @Volatile private var myResult: T? = null
    @Volatile private var myError: Throwable? = null

    protected abstract fun compute(indicator: ProgressIndicator): T

    final override fun run(indicator: ProgressIndicator) {
      try {
        myResult = compute(indicator)
      } catch (t: Throwable) {
        myError = t
      }
    }

    @Suppress("UNCHECKED_CAST")
    fun getResult(): T {
      myError?.let { throw it }
      return myResult as T
    }
  }

  companion object {
    private val LOG = Logger.getInstance(Task::class.java)
  }
}
