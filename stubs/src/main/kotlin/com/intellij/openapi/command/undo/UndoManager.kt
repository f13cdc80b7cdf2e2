// Stand-in for the IntelliJ Platform's UndoManager (host, not served): only the members this plug-in calls.
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.CommandListener
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import java.util.WeakHashMap

/** Names of the project's finished commands, newest last: what an undo would revert; and of the undone ones, for redo. */
class UndoManager private constructor(project: Project) {
  private val commandNames = ArrayList<String>()
  private val undoneNames = ArrayList<String>()

  init {
    project.messageBus.connect(project).subscribe(CommandListener.TOPIC, object : CommandListener {
      override fun commandFinished(event: CommandEvent) {
        synchronized(commandNames) { commandNames.add(event.commandName.orEmpty()) }
      }
    })
  }

  /** The undo action's name and description for [editor]: "Undo" and the last command's name. */
  fun getUndoActionNameAndDescription(editor: FileEditor?): Pair<String, String> {
    val last = synchronized(commandNames) { commandNames.lastOrNull() }
    return if (last.isNullOrEmpty()) Pair.create("Undo", "Undo") else Pair.create("Undo $last", "Undo $last")
  }

  /** The redo action's name and description for [editor]: "Redo" and the name of the last undone command. */
  fun getRedoActionNameAndDescription(editor: FileEditor?): Pair<String, String> {
    val last = synchronized(commandNames) { undoneNames.lastOrNull() }
    return if (last.isNullOrEmpty()) Pair.create("Redo", "Redo") else Pair.create("Redo $last", "Redo $last")
  }

  /** Called by the host's Undo and Redo actions: the last command moves to the undone ones and back. */
  internal fun undone() = synchronized(commandNames) { commandNames.removeLastOrNull()?.let { undoneNames.add(it) } }
  internal fun redone() = synchronized(commandNames) { undoneNames.removeLastOrNull()?.let { commandNames.add(it) } }

  companion object {
    private val managers = WeakHashMap<Project, UndoManager>()

    @JvmStatic
    fun getInstance(project: Project): UndoManager = synchronized(managers) { managers.getOrPut(project) { UndoManager(project) } }
  }
}
