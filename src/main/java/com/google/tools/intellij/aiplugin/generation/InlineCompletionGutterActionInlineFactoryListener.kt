package com.google.tools.intellij.aiplugin.generation

import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.CommandListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.intellij.util.messages.MessageBusConnection

/**
 * Set up listeners on each open editor to re-render the generation gutter icon on
 * cursor navigation and deletions.
 */
class InlineCompletionGutterActionInlineFactoryListener : EditorFactoryListener {
  companion object {
    private val logger: Logger = Logger.getInstance(javaClass)
    private const val DELETE_COMMAND_NAME = "Delete"
    private const val BACKSPACE_COMMAND_NAME = "Backspace"
    private const val UNDO_TAB_COMMAND_NAME = "Undo Tab"

    /**
     * Holds the caret listener on the editor so that release can remove the same instance that was
     * added.
     */
    private val KEY = Key.create<CaretListener>("com.google.tools.intellij.aiplugin.generation.InlineCompletionGutterActionInlineFactoryListener")
    /** Holds the editor's connection to the project bus, so that release can dispose of it. */
    private val CONNECTION_KEY = Key.create<MessageBusConnection>("com.google.tools.intellij.aiplugin.generation.InlineCompletionGutterActionInlineFactoryListener.connection")

    fun onEditorCreated(editor: Editor) {
      val project = editor.project
      // Editors without a live project are skipped, since the gutter support is looked up per
      // project.
      if (project == null || project.isDisposed) {
        logger.warn("Project from editor is null or already disposed")
        return
      }
      // Queued to run later rather than inside this creation callback.
      application.invokeLater {
        // Render the icon for the current editor line in the caret's current position.
        AiCompanionGutterEditorSupport.getInstance(project).render(editor)
      }
      val caretListener: CaretListener = object : CaretListener {
        // Render the icon in the gutter on caret position change.
        override fun caretPositionChanged(event: CaretEvent) {
          AiCompanionGutterEditorSupport.getInstance(project).render(editor)
        }
      }
      // This subscribes on the project bus, so it sees commands from any editor in the project and
      // re-renders this editor each time, until the editor is released.
      project.messageBus
        .connect()
        .also { editor.putUserData(CONNECTION_KEY, it) }
        .subscribe<CommandListener>(CommandListener.TOPIC, object : CommandListener {
          override fun commandFinished(event: CommandEvent) {
            // Re-render the gutter icon after backspace, delete and undo-tab commands.
            if (event.commandName.equals(BACKSPACE_COMMAND_NAME, ignoreCase = true) ||
              event.commandName.equals(DELETE_COMMAND_NAME, ignoreCase = true) ||
              event.commandName.equals(UNDO_TAB_COMMAND_NAME, ignoreCase = true)
            ) {
              AiCompanionGutterEditorSupport.getInstance(project).render(editor)
            }
          }
        })
      editor.caretModel.addCaretListener(caretListener)
      editor.putUserData(KEY, caretListener)
    }

    fun onEditorReleased(editor: Editor) {
      // Editors created while the flag was off have no stored listener, so release does nothing
      // for them.
      editor.getUserData(CONNECTION_KEY)?.let { Disposer.dispose(it) }
      val listener = editor.getUserData(KEY) ?: return
      editor.caretModel.removeCaretListener(listener)
    }
  }

  override fun editorCreated(event: EditorFactoryEvent) {
    // Nothing is set up while the gutter icon flag is off; release still removes what was.
    if (!FeatureFlagsService.getInstance().isGenerationIconInGutterEnabled) return
    onEditorCreated(event.editor)
  }

  override fun editorReleased(event: EditorFactoryEvent) {
    onEditorReleased(event.editor)
  }
}
