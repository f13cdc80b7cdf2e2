// Stand-in for the IntelliJ Platform's highlighting results (host, not served): HighlightInfo, HighlightInfoType, MainPassesRunner.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profile.codeInspection.InspectionProfile
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtFile

/**
 * This stub defines three types only; the platform's HighlightInfoType has many more.
 */
class HighlightInfoType private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val ERROR = HighlightInfoType("ERROR")
    @JvmField val WARNING = HighlightInfoType("WARNING")
    @JvmField val WRONG_REF = HighlightInfoType("WRONG_REFERENCES_ATTRIBUTES")
  }
}

class HighlightInfo(val type: HighlightInfoType, val description: String?, private val start: Int, private val end: Int) : Segment {
  override fun getStartOffset() = start
  override fun getEndOffset() = end
  override fun toString() = "HighlightInfo($type, $start..$end, $description)"
}

/** Runs the highlighting passes: syntax errors found by the parser and, in Kotlin files, names the compiler cannot resolve. */
class MainPassesRunner(private val project: Project, private val title: String, private val profile: InspectionProfile?) {
  /**
   * Title and profile are unused here and no inspections run, whereas the platform's runner
   * applies the given profile's inspections.
   */
  fun runMainPasses(files: List<VirtualFile>): Map<Document, List<HighlightInfo>> {
    val result = LinkedHashMap<Document, List<HighlightInfo>>()
    for (file in files) {
      val psi = PsiManager.getInstance(project).findFile(file) ?: continue
      val document = FileDocumentManager.getInstance().getDocument(file) ?: continue
      result[document] = PsiTreeUtil.collectElementsOfType(psi, PsiErrorElement::class.java).map {
        HighlightInfo(HighlightInfoType.ERROR, it.errorDescription, it.textRange.startOffset, it.textRange.endOffset)
      } + (psi as? KtFile)?.let(HostKotlinAnalysis::unresolvedReferences).orEmpty().map {
        HighlightInfo(HighlightInfoType.WRONG_REF, "Unresolved reference", it.startOffset, it.endOffset)
      }
    }
    return result
  }
}
