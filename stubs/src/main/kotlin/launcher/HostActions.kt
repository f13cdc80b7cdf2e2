// Stand-in for the IDE's own actions that the plug-in runs by id (host, not served): Gradle sync, the Terminal tool window,
// editor splits, building the current module and running the selected run configuration.
package launcher

import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.showRun
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.ui.content.ContentFactory
import java.nio.file.Path
import javax.swing.JTextArea

internal object HostActions {
  fun register() {
    val actions = mapOf(
      "Android.SyncProject" to action("Sync Project with Gradle Files") { _, project ->
        Host.makeModules(project, Path.of(project.basePath!!))
        val modules = ModuleManager.getInstance(project).modules.joinToString { it.name }
        Notification("Gradle", "Gradle sync finished", "modules: $modules", NotificationType.INFORMATION).notify(project)
      },
      "ActivateTerminalToolWindow" to action("Terminal") { _, project ->
        // A plain tab: a prompt in the project folder, no shell behind it.
        val window = ToolWindowManagerEx.getInstanceEx(project).hostToolWindow("Terminal")
        if (window.contentManager.contentCount == 0)
          window.contentManager.addContent(ContentFactory.getInstance().createContent(JTextArea("${project.basePath} $ "), "Local", false))
        window.activate(null)
      },
      "SplitVertically" to action("Split Right") { _, project -> FileEditorManagerEx.getInstanceEx(project).split(false) },
      "SplitHorizontally" to action("Split Down") { _, project -> FileEditorManagerEx.getInstanceEx(project).split(true) },
      "MakeModule" to action("Build Module") { e, project ->
        saveAllDocuments()
        val module = e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { ModuleUtilCore.findModuleForFile(it, project) } ?: return@action
        // The IDE's Build Module compiles the module. Here the Gradle task is only written into
        // the text handed to showRun, and this code itself starts no build.
        showRun(project, "Build", "Build module '${module.name}'\ngradle :${module.name}:assemble")
      },
      "Run" to action("Run") { e, project ->
        saveAllDocuments()
        // The selected configuration, else the one made from the editor's context (as Run Context Configuration does).
        val file = e.getData(CommonDataKeys.PSI_FILE)
        val settings = RunManager.getInstance(project).selectedConfiguration
          ?: file?.let { ConfigurationContext(it.findElementAt(e.getData(CommonDataKeys.EDITOR)?.caretModel?.offset ?: 0) ?: it).configuration }
          ?: return@action
        val executor = ExecutorRegistry.getInstance().getExecutorById("Run")!!
        ProgramRunnerUtil.executeConfiguration(ExecutionEnvironmentBuilder.create(executor, settings).build(), false, true)
      },
    )
    actions.forEach { (id, action) -> ActionManager.getInstance().registerAction(id, action) }
  }

  /**
   * The returned actions never override update, so they stay enabled even without a project. Then
   * actionPerformed returns without doing anything, whereas most IDE actions that need a project
   * are disabled in that case.
   */
  private fun action(text: String, perform: (AnActionEvent, Project) -> Unit) = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) { perform(e, e.project ?: return) }
  }
}
