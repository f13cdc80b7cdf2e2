package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.FileRange
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager
import org.jetbrains.kotlin.idea.KotlinLanguage

/** Formats code that an insertion or a fix wrote, in files of one language. */
interface CodeFormatter {
  val language: Language

  /**
   * Commits the document of the element [element] gives (re-resolved after the commit) and formats the element
   * when it is of this formatter's language. Runs under the write lock.
   */
  fun commitAndFormatElementIfNeeded(element: () -> PsiElement?) {
    val file = element()?.containingFile ?: return
    val documents = PsiDocumentManager.getInstance(file.project)
    documents.getDocument(file)?.let { documents.doPostponedOperationsAndUnblockDocument(it); documents.commitDocument(it) }
    val target = element()?.takeIf { it.isValid && it.language.isKindOf(language) } ?: return
    format(target, target.textRange)
  }

  /** Formats [range] of its file. Runs under the write lock. */
  fun formatRange(range: FileRange) {
    val file = range.file.takeIf { it.language.isKindOf(language) } ?: return
    format(file, range.range)
  }

  private fun format(element: PsiElement, range: TextRange) {
    val file = element.containingFile ?: return
    CodeStyleManager.getInstance(element.project).reformatRange(file, range.startOffset, range.endOffset)
  }
}

/** Formats Java code. */
object JavaFormatter : CodeFormatter {
  override val language: Language get() = JavaLanguage.INSTANCE
}

/** Formats Kotlin code. */
object KotlinFormatter : CodeFormatter {
  override val language: Language get() = KotlinLanguage.INSTANCE
}
