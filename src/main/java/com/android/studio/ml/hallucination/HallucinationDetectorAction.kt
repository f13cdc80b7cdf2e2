/*
 * Asks the user to choose one of the project's modules, then opens a HallucinationDetectorDialog
 * for that module on the Swing event thread.
 */
package com.android.studio.ml.hallucination

import com.android.studio.ml.util.selectModule
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleManager
import javax.swing.SwingUtilities

class HallucinationDetectorAction : AnAction() {

    /**
     * Running update on the event dispatch thread lets it set the presentation text directly.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        e.presentation.text = "Hallucination Detector"
    }

    override fun actionPerformed(e: AnActionEvent) {

        // This needs an open project, because a null project makes the !! throw.
        val selectedModule = selectModule(e.project!!, null,
            "Hallucination Detector Configuration", "Run analysis in the context of module?",
            ModuleManager.getInstance(e.project!!).modules.toList())
        // A null selection opens no dialog.
        selectedModule?.let {

            // The dialog is queued to show after this action callback returns.
            SwingUtilities.invokeLater {
                HallucinationDetectorDialog(e.project, selectedModule).show()
            }
        }
    }
}
