// Stand-in for the IntelliJ Platform's execution environments (host, not served): only the members this plug-in calls.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings

class ExecutionEnvironment(val executor: Executor, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings)

class ExecutionEnvironmentBuilder private constructor(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
  fun build(): ExecutionEnvironment = ExecutionEnvironment(executor, settings)

  companion object {
    @JvmStatic fun create(executor: Executor, settings: RunnerAndConfigurationSettings) = ExecutionEnvironmentBuilder(executor, settings)
  }
}
