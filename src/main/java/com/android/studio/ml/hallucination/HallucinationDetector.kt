/*
 * Finds likely invented APIs in a chat answer by compiling its Kotlin code against the open editor
 * file and keeping the errors that look like made-up names. The answer string goes to the fragment
 * list overload, then to the PsiFile overload. The fragment overload wraps the fragments, moves
 * their imports out and builds a KtBlockCodeFragment whose context is the current editor file. The
 * PsiFile overload commits it, runs the highlighting passes and keeps only the errors that survive
 * a chain of filters. Without an open editor file the result is empty.
 */
package com.android.studio.ml.hallucination

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.MainPassesRunner
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiFile
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.idea.codeinsight.utils.commitAndUnblockDocument
import org.jetbrains.kotlin.psi.KtBlockCodeFragment
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtValueArgumentName
import org.jetbrains.kotlin.psi.psiUtil.elementsInRange

class HallucinationDetector(private val project: Project) {
  companion object {
    enum class HallucinationType {
      WRONG_REF, COMPOSE_SEMANTICS;

      companion object {
        /**
         * Returns WRONG_REF by highlight type, or COMPOSE_SEMANTICS when the description contains
         * the Composable-context message, and null otherwise. The first filter in
         * getHallucinations drops the null cases, which is what the later !! depends on.
         */
        fun fromHighlight(highlightInfo: HighlightInfo): HallucinationType? {
          if (highlightInfo.type == HighlightInfoType.WRONG_REF) return WRONG_REF
          if (highlightInfo.description?.contains("@Composable invocations can only happen from the context of a @Composable function") == true) return COMPOSE_SEMANTICS
          return null
        }
      }
    }
  }

  data class Hallucination(
    val type: HallucinationType,
    val text: String,
    val context: String,
  )

  /**
   * Blocks the calling thread for at most two seconds; past that, withTimeout throws instead of
   * returning partial results. When the result map does not hold exactly one entry, the result is
   * an empty list.
   */
  private val getHighlightsFromMainPass: (psiFile: PsiFile) -> List<HighlightInfo> = { psiFile: PsiFile ->
    runBlocking {
      withTimeout(2.toDuration(DurationUnit.SECONDS)) {
        MainPassesRunner(project, "", InspectionProjectProfileManager.getInstance(project).currentProfile)
          .runMainPasses(listOf(psiFile.virtualFile))
          .values.singleOrNull() ?: emptyList()
      }
    }
  }

  private fun textInFile(highlight: HighlightInfo, psiFile: PsiFile): String {
    return psiFile.text.substring(highlight.startOffset, highlight.endOffset)
  }

  private fun getHallucinations(psiFile: PsiFile, originalAnswer: String, getHighlights: (psiFile: PsiFile) -> List<HighlightInfo>): List<Hallucination> {
    // The document is committed first so that the passes analyse the current PSI text.
    WriteCommandAction.runWriteCommandAction(project, Runnable { psiFile.commitAndUnblockDocument() })
    val highlights = getHighlights(psiFile)
    return ReadAction.compute<List<Hallucination>, Throwable> {
      highlights.asSequence()
        .filter { HallucinationType.fromHighlight(it) != null }
        .filterNot {
          // Drops errors on import lines that do not appear word for word in the answer, which are
          // imports added during assembly.
          val lineOfOffset = getLineOfOffset(psiFile, it.startOffset)
          lineOfOffset?.contains("import ") == true && !originalAnswer.contains(lineOfOffset)
        }
        .filterNot { !originalAnswer.contains(psiFile.elementsInRange(TextRange.create(it)).singleOrNull()?.text ?: return@filterNot false) }
        .filterNot { textInFile(it, psiFile) == "it" }
        .filterNot { textInFile(it, psiFile).startsWith("My") || textInFile(it, psiFile).startsWith("my") }
        .filterNot { Regex("R\\.[[A-Za-z0-9]+\\.]*" + Regex.escape(textInFile(it, psiFile))).containsMatchIn(getLineOfOffset(psiFile, it.startOffset) ?: return@filterNot false) }
        .filter {
          // Keeps argument names, calls, children of calls and selectors of a dot-qualified parent
          // or grandparent. For example, in foo.bar an unresolved bar is kept but an unresolved
          // receiver foo is dropped.
          val firstElementInRange = psiFile.elementsInRange(TextRange.create(it)).firstOrNull() ?: return@filter false
          when {
            firstElementInRange is KtValueArgumentName -> true
            firstElementInRange is KtCallExpression -> true
            firstElementInRange.parent is KtCallExpression -> true
            else -> {
              // Nearest qualified expression among the parent and grandparent
              val qualifiedExpression = listOf(firstElementInRange.parent, firstElementInRange.parent?.parent).filterIsInstance<KtDotQualifiedExpression>().firstOrNull() ?: return@filter false
              return@filter qualifiedExpression.receiverExpression != firstElementInRange
            }
          }
        }
        .map {
          // The context is the trimmed source line, or "(ERROR)" when no line is found.
          Hallucination(HallucinationType.fromHighlight(it)!!, textInFile(it, psiFile), getLineOfOffset(psiFile, it.startOffset)?.trim() ?: "(ERROR)")
        }.toList()
    }
  }

  fun getHallucinations(fragments: List<CodeFragment>, originalAnswer: String, getHighlights: (psiFile: PsiFile) -> List<HighlightInfo> = getHighlightsFromMainPass): List<Hallucination> {
    val psiContext = ReadAction.compute<PsiFile?, Throwable> { getCurrentEditorPsiFile(project) } ?: return emptyList()
    val fixedCombinedCodeBlock = fragments.joinToString("\n") { fragment ->
      val isWholeBlock = (fragment.type == CodeFragmentType.BLOCK)
      // This checks every fragment for "compose", so one Compose block marks all BLOCK fragments.
      val hasComposableSignature = isWholeBlock && fragments.any { it.text.contains("compose") }
      fragment.text
        .wrapInFunctionIf(isWholeBlock)
        .addComposableAnnotationIf(hasComposableSignature)
        .wrapInActivityIf((isWholeBlock || fragment.type == CodeFragmentType.DECLARATION) && shouldBeInActivity(fragment.text, fragment, psiContext))
    }

    // imports have to be moved to the right spot
    val (importLines, codeLines) = fixedCombinedCodeBlock.lines().partition { it.trim().startsWith("import ") }
    // Imports are stripped of the keyword and any semicolon and then joined by commas. They go to
    // KtBlockCodeFragment as its import string rather than into the code text.
    val imports = (importLines.joinToString(",") { it.trim().removePrefix("import ").removeSuffix(";") })
    // psiContext makes references resolve against the open file's scope.
    val ktCodeFragment = runReadAction { KtBlockCodeFragment(project, "hallucination_fragment.kt", codeLines.joinToString("\n"), imports, psiContext) }

    return getHallucinations(ktCodeFragment, originalAnswer, getHighlights)
  }

  fun getHallucinations(answer: String, getHighlights: (psiFile: PsiFile) -> List<HighlightInfo> = getHighlightsFromMainPass): List<Hallucination> {
    // The regex consumes the whole fence line, so the pieces at odd indices are fence contents.
    // For example, "a\n```kotlin\nx\n```\nb" splits into "a\n", "\nx\n" and "\nb", and only
    // "\nx\n" is kept.
    val blocks = answer.split(Regex("```.*"))
      .withIndex()
      .filter { it.index % 2 == 1 }
      .map { it.value }

    val ktBlocks = blocks.filter { LanguageRecognizer().recognize(it) == MimeType.KOTLIN }
    // Import lines from all blocks go to the front; indented imports fail startsWith and stay with
    // the code.
    val (allImports, allCode) = ktBlocks.joinToString("\n") { block ->
      block.lines().filter { it.startsWith("import") }.joinToString("\n")
    } to ktBlocks.joinToString("\n") { block ->
      block.lines().filter { !it.startsWith("import") }.joinToString("\n")
    }
    val superBlock = allImports + "\n" + allCode

    // The whole answer, not superBlock, becomes originalAnswer, so the filters compare against the
    // raw text.
    val parserResult = BotCodeParser.create(project, "").parseCode(superBlock, MimeType.KOTLIN, SmlMetadata.NONE).fragments
    return getHallucinations(parserResult, answer, getHighlights)
  }
}
