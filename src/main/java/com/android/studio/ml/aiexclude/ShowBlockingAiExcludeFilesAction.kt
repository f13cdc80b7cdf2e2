/*
 * Finds the .aiexclude files that exclude a given file and takes the user to them. actionPerformed
 * collects matches in a read action on a background dispatcher, then switches to the main thread.
 * With no match it does nothing, with one it opens that file, and with several it shows a popup
 * chooser. Matching uses the same parser and rule matcher as AiExcludeServiceImpl.
 */
package com.android.studio.ml.aiexclude

import com.android.studio.ml.api.AiExcludeServiceImpl
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import com.intellij.psi.PsiManager
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the `.aiexclude` files of [project] whose rules exclude [file], nearest first, and opens
 * the one chosen (or the only one).
 */
internal class ShowBlockingAiExcludeFilesAction(
  private val project: Project,
  private val scope: CoroutineScope,
  private val file: VirtualFile,
) : DumbAwareAction("Show Blocking .aiexclude Files...") {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    scope.launch(Dispatchers.Default) {
      val items = runReadAction { blockingItems() }
      withContext(Dispatchers.Main) {
        when (items.size) {
          0 -> {}
          1 -> items.single().navigate()
          else -> {
            // If there is no parent window for the project, no popup is shown.
            val owner = WindowManager.getInstance().suggestParentWindow(project) ?: return@withContext
            JBPopupFactory.getInstance().createPopupChooserBuilder(items)
              .setTitle(".aiexclude Files Excluding ${file.name}")
              .setRenderer(object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
                  // Each row shows the item's custom name and container name, joined by a space.
                  val item = value as BlockingAiExcludeGotoRelatedItem
                  return super.getListCellRendererComponent(list, "${item.getCustomName()} ${item.getCustomContainerName()}", index, selected, focused)
                }
              })
              .setItemChosenCallback { it.navigate() }
              .createPopup()
              .show(owner)
          }
        }
      }
    }
  }

  private fun blockingItems(): List<BlockingAiExcludeGotoRelatedItem> {
    val root = project.guessProjectDir() ?: return emptyList()
    val psiManager = PsiManager.getInstance(project)
    // Walks upward from the file's folder and stops after the project root. The index counts
    // levels above the file, with 0 for its own folder, so results come out nearest first.
    return generateSequence(file.parent) { dir -> if (dir == root) null else dir.parent }
      .withIndex()
      .mapNotNull { (levelsAbove, dir) ->
        val excludeFile = dir.findChild(AI_EXCLUDE_FILE_NAME) ?: return@mapNotNull null
        // Rules are matched against the file's path relative to the folder holding that .aiexclude
        // file; app/src/A.kt seen from app is src/A.kt.
        val relative = VfsUtilCore.getRelativePath(file, dir, '/') ?: return@mapNotNull null
        val text = FileDocumentManager.getInstance().getDocument(excludeFile)?.text ?: return@mapNotNull null
        // Only .aiexclude files with at least one rule matching that path are listed.
        if (ExcludeFileParser.parseExcludeRules(text).none { AiExcludeServiceImpl.matches(it, relative) }) return@mapNotNull null
        psiManager.findFile(excludeFile)?.let { BlockingAiExcludeGotoRelatedItem(it, levelsAbove) }
      }
      .toList()
  }
}
