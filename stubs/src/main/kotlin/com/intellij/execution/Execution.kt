// Stand-in for the IntelliJ Platform's run configurations (host, not served): executors, the project's run settings and running them.
// A run shows in the Run tool window (a tab named after the configuration: its executor and the command line it would run).
package com.intellij.execution

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.ui.content.ContentFactory
import java.util.concurrent.CopyOnWriteArrayList

interface Executor {
  val id: String
  val actionName: String
}

/** A named run configuration; the host says how it runs. */
interface RunnerAndConfigurationSettings {
  val name: String
  fun execute(executor: Executor)
}

/** A configuration the host made from a context (see ConfigurationContext): it would run [commandLine]. */
class HostRunConfiguration(val project: Project, override val name: String, val commandLine: String) : RunnerAndConfigurationSettings {
  override fun execute(executor: Executor) = showRun(project, name, "${executor.actionName} '$name'\n$commandLine")
}

/** Shows [text] in a tab [title] of the Run tool window, which is activated. */
fun showRun(project: Project, title: String, text: String) {
  val window = ToolWindowManagerEx.getInstanceEx(project).hostToolWindow("Run")
  window.contentManager.findContent(title)?.let { window.contentManager.removeContent(it, true) }
  val content = ContentFactory.getInstance().createContent(javax.swing.JTextArea(text).apply { isEditable = false }, title, false)
  window.contentManager.addContent(content)
  window.contentManager.setSelectedContent(content)
  window.activate(null)
}

class ExecutorRegistry private constructor() {
  private val executors = CopyOnWriteArrayList<Executor>()

  init {
    // The two executors every IDE has.
    register(SimpleExecutor("Run", "Run"))
    register(SimpleExecutor("Debug", "Debug"))
  }

  val registeredExecutors: List<Executor> get() = executors.toList()
  fun register(executor: Executor) { executors.addIfAbsent(executor) }
  fun getExecutorById(id: String): Executor? = executors.firstOrNull { it.id == id }

  private data class SimpleExecutor(override val id: String, override val actionName: String) : Executor

  companion object {
    private val INSTANCE = ExecutorRegistry()
    @JvmStatic fun getInstance(): ExecutorRegistry = INSTANCE
  }
}

class RunManager private constructor() {
  private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

  val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()
  /** The configuration the Run action runs: the one run last. */
  var selectedConfiguration: RunnerAndConfigurationSettings? = null
  fun addConfiguration(configuration: RunnerAndConfigurationSettings) { settings.addIfAbsent(configuration) }

  companion object {
    private val KEY = Key.create<RunManager>("RunManager")
    @JvmStatic fun getInstance(project: Project): RunManager =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, RunManager())
  }
}

object ProgramRunnerUtil {
  /** Runs the environment's configuration; as in the IDE, one made from a context is kept in the RunManager and selected. */
  @JvmStatic fun executeConfiguration(environment: com.intellij.execution.runners.ExecutionEnvironment, showSettings: Boolean, assignNewId: Boolean) {
    val settings = environment.runnerAndConfigurationSettings
    if (settings is HostRunConfiguration) RunManager.getInstance(settings.project).run { addConfiguration(settings); selectedConfiguration = settings }
    settings.execute(environment.executor)
  }
}
