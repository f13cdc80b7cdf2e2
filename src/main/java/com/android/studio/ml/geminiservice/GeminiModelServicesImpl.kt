/*
 * Provides three naming helpers on top of ModelProvider.activeModelProvider(): new names for
 * declarations in a selection, alternative names for one target through a chat prompt, and a name
 * through code completion. Each method first checks isEnabled and returns null when it is off,
 * then asks the model, parses its plain-text answer line by line and keeps only names that
 * mimeType.isValidName accepts. Each result is paired with a GeminiModelMetricsMetadata of the
 * hash, length and latency of what was sent. The two chat helpers share ask, which builds the
 * prompt, flattens it to text for the metrics and joins the answer's text parts.
 */
package com.android.studio.ml.geminiservice

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.geminiservice.GeminiModelServices.Companion.isValidName
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.settings.EditorAiAppSettings
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import kotlin.time.measureTimedValue
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList

/**
 * [GeminiModelServices] on the active model provider: its model answers the prompts of [AIPreambles], its completion
 * model fills in a name. Nothing is asked while the settings' rename section is hidden (the provider offers no rename
 * suggestions), disabled (no context sharing) or its check box is off.
 */
class GeminiModelServicesImpl(private val project: Project) : GeminiModelServices {
  /**
   * Re-evaluated on every call, so a settings change applies to the next request.
   */
  private val isEnabled: Boolean
    get() =
      StudioBotFlags.isRenameActionEnabled() &&
        service<StudioBotAppSettings>().isContextSharingEnabled(project) &&
        service<EditorAiAppSettings>().enableSmartSuggestion

  /** Sends the prompt [build] makes to the active model; gives its text answer and the request's metrics. */
  private suspend fun ask(build: PromptBuilder.() -> Unit): Pair<String, GeminiModelMetricsMetadata> {
    // The metrics use the hash and length of the messages' query strings joined by newlines; the
    // latency covers only the model call and collecting its answer.
    val prompt = PromptBuilderImpl(project).apply(build).build()
    val text = prompt.messages.joinToString("\n") { it.queryString() }
    val (contents, latency) = measureTimedValue {
      // Function-call parts are dropped, and the text parts are joined below with no separator.
      ModelProvider.activeModelProvider().model.generateContent(prompt).filterIsInstance<Content.TextContent>().toList()
    }
    return contents.joinToString("") { it.text } to GeminiModelMetricsMetadata(text.hashCode(), text.length, latency.inWholeMilliseconds)
  }

  override suspend fun rethinkVariableNames(
    virtualFile: VirtualFile,
    selectionModel: SelectionModel,
  ): Pair<Map<PsiNamedElement, String>, GeminiModelMetricsMetadata>? {
    if (!isEnabled) return null
    // PSI and file text are read inside a read action; no PSI file, or a language without a mime
    // type, makes the whole method return null.
    val (mimeType, code, declared) =
      readAction {
        val file = PsiManager.getInstance(project).findFile(virtualFile) ?: return@readAction null
        val selection = TextRange(selectionModel.selectionStart, selectionModel.selectionEnd)
        // Only elements whose whole range lies inside the selection; associateBy keeps the last
        // element for a repeated name.
        val declared = PsiTreeUtil.findChildrenOfType(file, PsiNamedElement::class.java).filter { selection.contains(it.textRange) }
        Triple(GeminiModelServices.mimeType(file.language) ?: return@readAction null, selection.substring(file.text), declared.associateBy { it.name })
      } ?: return null
    // A single user message: the two preambles, then the selected code.
    val (answer, metrics) = ask {
      userMessage {
        text(AIPreambles.RETHINK_VARIABLE_NAMES)
        text(AIPreambles.TRAILING_CODE)
        code(code, mimeType, listOf(virtualFile))
      }
    }
    // Each answer line is "old name, new name"; a suggestion stands for the element declared under the old name.
    val renames =
      answer.lines().mapNotNull { line ->
        val (old, new) = line.split(",").map { it.trim() }.takeIf { it.size == 2 } ?: return@mapNotNull null
        // E.g. "count, total" renames the element declared as count to total; lines without
        // exactly two fields, with an unknown old name, an invalid new name or an unchanged name
        // are skipped.
        val element = declared[old]?.takeIf { mimeType.isValidName(new) && new != old } ?: return@mapNotNull null
        // Each accepted line gets its own wrapper element, which carries the suggested name and
        // sits where the declared element sits.
        GeminiPsiNamedElement(element, new) to new
      }
    return renames.toMap<PsiNamedElement, String>() to metrics
  }

  override suspend fun renameWithStudioBot(
    containingFile: PsiFile,
    mimeType: MimeType,
    codeContext: String,
    targetName: String,
    exclusions: Collection<String>,
  ): Pair<Set<String>, GeminiModelMetricsMetadata>? {
    if (!isEnabled) return null
    // The system message holds the rename instructions; the user message names the target in
    // backticks, adds the context code and lists exclusions only when there are any.
    val (answer, metrics) = ask {
      systemMessage { text(AIPreambles.RENAME) }
      userMessage {
        text("${AIPreambles.RENAME_TARGET} `$targetName`:")
        code(codeContext, mimeType, listOfNotNull(containingFile.virtualFile))
        if (exclusions.isNotEmpty()) text("${AIPreambles.RENAME_EXCLUDE} ${exclusions.joinToString(", ")}")
      }
    }
    // Lines are trimmed and stripped of backticks, e.g. "`userCount`" gives userCount; invalid
    // names, the target itself and excluded names are dropped, and toSet removes repeats.
    val names = answer.lines().map { it.trim().trim('`') }.filter { mimeType.isValidName(it) && it != targetName && it !in exclusions }
    return names.toSet() to metrics
  }

  override suspend fun renameWithCodeCompletion(
    mimeType: MimeType,
    prefix: String,
    suffix: String,
  ): Pair<Set<String>, GeminiModelMetricsMetadata>? {
    if (!isEnabled) return null
    val request = SmlCodeCompletionRequest(prefix, suffix, "", mimeType, false, emptyList())
    // Latency covers only the completion call; the metrics use the hash and length of prefix plus
    // suffix.
    val (response, latency) = measureTimedValue { ModelProvider.activeModelProvider().completionModel.complete(request) }
    // The name is the identifier each completion starts with.
    val names = response.suggestions.mapNotNull { Regex("^\\s*(\\w+)").find(it.completion)?.groupValues?.get(1) }.filter { mimeType.isValidName(it) }
    return names.toSet() to GeminiModelMetricsMetadata((prefix + suffix).hashCode(), prefix.length + suffix.length, latency.inWholeMilliseconds)
  }
}
