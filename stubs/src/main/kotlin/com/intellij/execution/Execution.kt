// Stand-in for the IntelliJ Platform's run configurations (host, not served): executors, the project's run settings and running them.
package com.intellij.execution

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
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
  fun addConfiguration(configuration: RunnerAndConfigurationSettings) { settings.addIfAbsent(configuration) }

  companion object {
    private val KEY = Key.create<RunManager>("RunManager")
    @JvmStatic fun getInstance(project: Project): RunManager =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, RunManager())
  }
}

object ProgramRunnerUtil {
  @JvmStatic fun executeConfiguration(environment: com.intellij.execution.runners.ExecutionEnvironment, showSettings: Boolean, assignNewId: Boolean) =
    environment.runnerAndConfigurationSettings.execute(environment.executor)
}
