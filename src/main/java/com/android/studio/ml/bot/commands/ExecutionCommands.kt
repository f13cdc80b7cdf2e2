/*
 * Maps chat commands for building, running, profiling and testing onto the IntelliJ execution
 * APIs, and reports each outcome as a Result with a message and a success flag. With no argument,
 * run triggers the IDE action for the chosen executor. With one argument, it either hands
 * "test"/"tests" to test or launches a run configuration through runConfiguration. test collects
 * tests from the element selected in the editor or from a named element, turns them into names
 * with elementsToStrings and feeds each name back through run, so every test goes through the same
 * configuration lookup.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.getTextEditor
import com.android.studio.ml.bot.parse.resolve.ProjectSearcherUtils
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.testIntegration.GotoTestOrCodeHandler
import com.intellij.testIntegration.TestFinderHelper

object ExecutionCommands : Commands {
    /**
     * Arguments are ignored; this only triggers the MakeModule action.
     */
    fun build(environment: Environment, arguments: List<String>): Result {
        return runAction(environment, "MakeModule", "Building Project")
    }

    fun run(environment: Environment, arguments: List<String>): Result {
        return run(environment, arguments, "Run", "Running", "Run")
    }

    fun profile(environment: Environment, arguments: List<String>): Result {
        return run(environment, arguments, "Profile", "Profiling", "Profile")
    }

    /**
     * executorName picks the executor for a named target, actionId is the IDE action used when no
     * target is given, and label starts the message; e.g. run(env, ["app"], "Run", "Running",
     * "Run") launches "app" and reports "Running app".
     */
    internal fun run(
        environment: Environment,
        arguments: List<String>,
        executorName: String,
        label: String,
        actionId: String,
    ): Result {
        if (arguments.isNotEmpty()) {
            if (arguments.size > 1) {
                return Result("Only one target is supported", false)
            }
            val target = arguments[0]
            // debug is true only for the "Debug" executor, so profiling "test" runs the tests with
            // the Run executor, not the profiler.
            if (target == "test" || target == "tests") {
                return test(environment, emptyList(), executorName == "Debug")
            }

            // A null error means the configuration was started; any text is a failure message.
            val error = runConfiguration(environment, executorName, target)
            if (error == null) {
                return Result("$label $target")
            } else {
                return Result(error, false)
            }
        }

        return runAction(environment, actionId, "Started $label")
    }

    /**
     * Returns an empty list when there is no text editor, the document has no backing virtual
     * file, or no PSI file exists for it.
     */
    private fun findEditorTests(environment: Environment): List<PsiElement> {
        val project = environment.project
        val editor = getTextEditor(project) ?: return emptyList()
        val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return emptyList()
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: return emptyList()
        return findTests(GotoTestOrCodeHandler.getSelectedElement(editor, psiFile))
    }

    private fun findTests(selectedElement: PsiElement): List<PsiElement> {
        // A selected test element is run on its own; otherwise the finder's tests for that class
        // are used, and a null answer becomes an empty list.
        if (TestFinderHelper.isTest(selectedElement)) {
            return listOf(selectedElement)
        }

        return TestFinderHelper.findTestsForClass(selectedElement)?.toList() ?: emptyList()
    }

    fun test(
        environment: Environment,
        arguments: List<String>,
        debug: Boolean = false,
    ): Result {
        val tests =
            if (arguments.isEmpty()) {
                findEditorTests(environment)
            } else {
                val target = arguments[0]
                val element =
                    ProjectSearcherUtils.findElement(environment.project, target, false)
                        ?: return Result("Couldn't find $target", false)
                findTests(element)
            }
        if (tests.isEmpty()) {
            return Result("Can't find any associated tests", false)
        }

        val name = elementsToStrings(tests)
        // run takes one target, so each test is run on its own.
        val results = name.split(" ").map { target ->
            if (debug) {
                run(environment, listOf(target), "Debug", "Debugging", "Debug")
            } else {
                run(environment, listOf(target), "Run", "Running", "Run")
            }
        }
        // Messages are joined one per line, and the result succeeds only if every run succeeded;
        // e.g. two tests where the second fails give false.
        return Result(results.joinToString("\n") { it.message }, results.all { it.success })
    }

    /**
     * Files, classes and methods contribute their name, any other element its file's name, joined
     * with single spaces.
     */
    private fun elementsToStrings(elements: List<PsiElement>): String {
        // mapNotNull drops elements that are neither files nor named and have no containing file.
        return elements.mapNotNull {
            when (it) {
                is PsiFile -> it.name
                is PsiNamedElement -> it.name
                else -> it.containingFile?.name
            }
        }.joinToString(" ")
    }

    /**
     * Returns null on success or an error message. An existing configuration whose name matches
     * exactly is preferred, and only when none matches is an element resolved and a configuration
     * derived from its ConfigurationContext.
     */
    private fun runConfiguration(
        environment: Environment,
        executorName: String,
        targetName: String,
    ): String? {
        val project = environment.project
        val executor =
            ExecutorRegistry.getInstance().getExecutorById(executorName)
                ?: return "Couldn't find executor"

        var settings =
            RunManager.getInstance(project).allSettings.find {
                it.name == targetName
            }
        if (settings == null) {
            val element = ProjectSearcherUtils.findElement(project, targetName)
                ?: return "Can't find $targetName"
            val context = ConfigurationContext(element)
            settings = context.configuration ?: return "Can't create configuration for an element"
        }
        val env = ExecutionEnvironmentBuilder.create(executor, settings).build()
        ProgramRunnerUtil.executeConfiguration(env, false, true)
        return null
    }
}
