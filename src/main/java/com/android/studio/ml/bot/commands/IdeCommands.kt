/*
 * Exposes IDE editing and navigation commands (sync, terminal, split and unsplit, undo and redo,
 * reformat, rename and open), each returning a Result. Most of them just call runAction with an
 * action id or action instance, while open and rename resolve their arguments first. open passes
 * each argument to handleOpenTarget, which tries an absolute existing file path with an optional
 * ":line", then a URL, then the word "manifest", and finally a project element search. When split
 * has no direction, it reads the current splitter layout and flips it.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.getFileEditor
import com.android.studio.ml.bot.parse.resolve.ProjectSearcherUtils
import com.intellij.codeInsight.actions.ReformatCodeAction
import com.intellij.ide.BrowserUtil
import com.intellij.ide.actions.GotoFileAction
import com.intellij.ide.actions.RedoAction
import com.intellij.ide.actions.UndoAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.testIntegration.GotoTestOrCodeAction
import com.intellij.util.PsiNavigateUtil
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import javax.swing.JPanel

object IdeCommands : Commands {
    fun gradleSync(
        environment: Environment,
    ): Result {
        return runAction(environment, "Android.SyncProject", "Performing a Gradle Sync")
    }

    fun terminal(
        environment: Environment,
    ): Result {
        return runAction(environment, "ActivateTerminalToolWindow", "Opening terminal")
    }

    fun split(
        environment: Environment,
        arguments: List<String>,
    ): Result {
        // Only a lone argument is read as a direction; zero or several arguments give null and
        // take the auto-flip path.
        val argument = if (arguments.size == 1) arguments[0] else null
        // Only "down" or "vertically" set vertical; any other single word, e.g. "right", leaves it
        // false.
        var vertical = argument == "down" || argument == "vertically"
        if (argument == null) {
            // Find out if there's a split, and if so, flip the direction
            getFileEditor(environment.project) ?: return Result("No editor to split", false)
            val splitters = FileEditorManagerEx.getInstanceEx(environment.project).splitters
            val topPanel =
                if (splitters.componentCount > 0) {
                    splitters.getComponent(0) as JPanel
                } else {
                    null
                }
            // A Splitter as the first child of the top panel means the editor is already split.
            if (topPanel != null && topPanel.componentCount > 0) {
                val component = topPanel.getComponent(0)
                if (component is Splitter) {
                    // The existing direction is inverted and all splits are removed first, so the
                    // split below replaces the old layout instead of nesting inside it.
                    vertical = !component.orientation
                    unsplit(environment)
                }
            }
        }
        // vertical false maps to SplitVertically (side by side) and vertical true to
        // SplitHorizontally, so "down" places the new editor below.
        return runAction(
            environment,
            if (!vertical) "SplitVertically" else "SplitHorizontally",
            "Splitting current editor",
        )
    }

    fun unsplit(
        environment: Environment,
    ): Result {
        val manager = FileEditorManagerEx.getInstanceEx(environment.project)
        // All splits are merged back into one window, and the result always reports success.
        manager.unsplitAllWindow()
        return Result("Unsplitting all windows")
    }

    fun undo(
        environment: Environment,
    ): Result {
        val editor = getFileEditor(environment.project)
        if (editor != null) {
            // desc.first is the name of the action that will be undone and is used only in the
            // message.
            val desc =
                UndoManager.getInstance(environment.project)
                    .getUndoActionNameAndDescription(editor)
            return runAction(environment, UndoAction(), "Undoing: ${desc.first}")
        } else {
            return Result("Can't undo", false)
        }
    }

    fun redo(
        environment: Environment,
    ): Result {
        val editor = getFileEditor(environment.project)
        if (editor != null) {
            // As with undo, the name only labels the message; the RedoAction instance does the
            // work.
            val desc =
                UndoManager.getInstance(environment.project)
                    .getRedoActionNameAndDescription(editor)
            return runAction(environment, RedoAction(), "Redoing: ${desc.first}")
        } else {
            return Result("Can't redo", false)
        }
    }

    fun reformat(
        environment: Environment,
        arguments: List<String>,
    ): Result {
        // Arguments are ignored; the action works on the current editor context.
        return runAction(environment, ReformatCodeAction(), "Reformatting code")
    }

    fun rename(
        environment: Environment,
        arguments: List<String>,
    ): Result {
        // Accepts "a to b", "a b" or just "a"; e.g. ["foo", "to", "bar"] renames foo to bar, while
        // ["foo", "x", "bar"] falls through to the error.
        return if (arguments.size == 3 && arguments[1] == "to") {
            renameAction(environment, arguments[0], arguments[2])
        } else if (arguments.size == 2) {
            renameAction(environment, arguments[0], arguments[1])
        } else if (arguments.size == 1) {
            renameAction(environment, arguments[0], null)
        } else {
            Result("Unexpected or missing arguments: Use /rename <symbol> to <newName>", false)
        }
    }

    fun open(
        environment: Environment,
        arguments: List<String>,
    ): Result {
        if (arguments.isEmpty()) {
            return runAction(environment, GotoFileAction(), "Opening file")
        }

        // Every argument is tried even after a failure; any failure makes the whole Result fail,
        // and the message lists each outcome.
        val sb = StringBuilder()
        var success = true
        for (argument in arguments) {
            if (argument == "test") {
                // "test" adds nothing to the message, and the Result of gotoTest is discarded.
                gotoTest(environment)
            } else if (handleOpenTarget(environment, argument)) {
                sb.append("Opening `$argument`. ")
            } else {
                sb.append("Can't find `$argument`.")
                success = false
            }
        }

        return Result(sb.toString(), success)
    }

    private fun pathToFile(target: String): File {
        var path = target
        if (target.startsWith("~/")) {
            // A leading "~/" expands to user.home; e.g. "~/a/B.kt:12" becomes "<home>/a/B.kt".
            path = System.getProperty("user.home") + target.removePrefix("~")
        }
        // Strip a trailing ":<line>" suffix
        val line = path.substringAfterLast(':')
        // Only a numeric suffix is stripped, so "B.kt:main" keeps its colon text.
        if (line.toIntOrNull() != null) {
            path = path.substringBeforeLast(':')
        }
        return File(path)
    }

    private fun handleOpenTarget(
        environment: Environment,
        argument: String,
    ): Boolean {
        val project = environment.project
        val file = pathToFile(argument)
        // Relative paths, directories and missing files skip this branch and are tried as a URL or
        // symbol instead.
        if (file.isAbsolute && file.isFile) {
            val vf = VfsUtil.findFileByIoFile(file, true)
            if (vf != null) {
                // The line number comes from the raw argument and is made zero-based, e.g. ":12"
                // gives 11; without a number both line and column are -1.
                val line = argument.substringAfterLast(':').toIntOrNull()?.minus(1) ?: -1
                val fd = OpenFileDescriptor(project, vf, line, -1)
                FileEditorManager.getInstance(project).openEditor(fd, true)
                return true
            }
        } else if (isUrl(argument)) {
            BrowserUtil.open(argument)
            return true
        } else if (argument == "manifest") {
            val module = getCurrentModule(environment.project)
            if (module != null) {
                val manifest = AndroidPluginServices.current()?.getPrimaryManifest(module)
                if (manifest != null) {
                    PsiNavigateUtil.navigate(manifest.navigationElement)
                    return true
                }
            }
        } else {
            val element = ProjectSearcherUtils.findElement(project, argument, true, false)
            if (element != null) {
                PsiNavigateUtil.navigate(element.navigationElement)
                return true
            }
        }

        return false
    }

    /**
     * Any text that java.net.URL can parse with a known protocol counts as a URL; only
     * MalformedURLException is caught.
     */
    private fun isUrl(text: String) =
        try {
            URL(text)
            true
        } catch (e: MalformedURLException) {
            false
        }

    fun gotoTest(environment: Environment): Result {
        return runAction(
            environment,
            GotoTestOrCodeAction(),
            "Navigating between test code and production code",
        )
    }

    private fun renameAction(
        environment: Environment,
        from: String,
        to: String?,
    ): Result {
        val project = environment.project
        val element =
            ProjectSearcherUtils.findElement(project, from, false)
                ?: return Result("Can't find `$from`", false)
        // A null `to` leaves the new name to the rename flow.
        PsiElementRenameHandler.rename(
            element,
            project,
            element,
            null,
            to,
        )
        // Reports only that the rename was started, not whether it completed.
        return Result("Initiated rename refactoring")
    }
}
