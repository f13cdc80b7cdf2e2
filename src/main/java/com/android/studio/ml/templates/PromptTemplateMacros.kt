/*
 * Expands $SELECTION and $CURRENT_FILE placeholders in a template's text into editor content,
 * either as one plain string or as a structured prompt. The registered macros feed both a split
 * regex and the token matching. tokenize cuts the text into literal pieces and exact macro tokens,
 * and both builders walk those tokens in order. When the context marks the file excluded, macro
 * tokens are dropped. buildPrompt also refuses to return a prompt that carries files unless
 * context sharing is allowed for the project.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import java.util.regex.Pattern

/**
 * This class is a brief representation of macros supported to expand into values within the prompt template.
 */
object PromptTemplateMacros
{
    /**
     * Description of macros.
     */
    val descriptionHtml = """<html>
In prompt templates, you can use predefined variables, that would be expanded into corresponding values later. Available variables:
  <ul>
    <li>${'$'}SELECTION - selected text. Whole file if nothing selected.</li>
    <li>${'$'}CURRENT_FILE - All text from active editor tab.</li>
  </ul>
</html>"""

    // Keys are macro names without the leading dollar sign; each function computes the replacement
    // text from the context.
    private val macros: Map<String, (PromptBuildingContext) -> String> =
        linkedMapOf<String, (PromptBuildingContext) -> String>(
            "SELECTION" to ::selection,
            "CURRENT_FILE" to ::currentFile,
        )

    // Joins, for every macro, a lookahead and a lookbehind on "$KEY" into one alternation, so
    // splitting happens at zero-width positions just before and just after each occurrence. For
    // example, "Explain: $SELECTION now" becomes "Explain: ", "$SELECTION", " now".
    private val macrosSplitPattern =
        macros.entries.fold("") { acc, macro ->
            var res = acc
            if (res.isNotEmpty()) {
                res += '|'
            }
            // The escaped dollar makes the regex match a literal "$". "$SELECTIONS" still splits
            // into "$SELECTION" and "S" because the lookbehind fires right after the key.
            res += "(?=(\\\$${macro.key}))|(?<=(\\\$${macro.key}))"
            res
        }
            .let { Pattern.compile(it) }

    /**
     * Builds actual query by substituting all macros.
     */
    fun buildQuery(promptTemplate: PromptTemplate, context: PromptBuildingContext): String {
        val sb = StringBuilder()

        for (subString in tokenize(promptTemplate.text)) {
            var match = false
            for (macro in macros) {
                if (subString == "\$${macro.key}") {
                    // An excluded file contributes nothing, but match is still set so the raw
                    // "$KEY" placeholder is not copied into the output.
                    if (!context.fileExcluded) {
                        sb.append(macro.value(context))
                    }
                    match = true
                    break
                }
            }
            // Only tokens that equal no macro token exactly are appended unchanged.
            if (!match) {
                sb.append(subString)
            }
        }
        return sb.toString()
    }

    fun buildPrompt(promptTemplate: PromptTemplate, context: PromptBuildingContext): Prompt
    {
        val promptBuilder: PromptBuilderImpl = PromptBuilderImpl(context.project)
        promptBuilder.userMessage {
            for (subString in tokenize(promptTemplate.text)) {
                var match = false
                for (macro in macros) {
                    if (subString == "\$${macro.key}") {
                        if (!context.fileExcluded) {
                            // Macro values become code chunks tagged with the file's MIME type and
                            // listing the file, which is what makes usedAnyFiles true below.
                            val mt = MimeType.forVirtualFile(context.project, context.virtualFile)
                            this.code(macro.value(context), mt, listOf(context.virtualFile))
                        }
                        match = true
                        break
                    }
                }
                if (!match) {
                    // Literal text is trimmed, and whitespace-only pieces, such as the newline
                    // between a sentence and a macro, are skipped.
                    if (!subString.isBlank())
                        this.text(subString.trim(), emptyList())
                }
            }
        }

        val prompt = promptBuilder.build()
        // A prompt that uses any files as context requires context sharing to be enabled
        val usedAnyFiles = prompt.messages.any { it.chunks.any { it.filesUsed.isNotEmpty() } || (it is Prompt.ContextMessage && it.files.isNotEmpty()) }
        // error throws IllegalStateException, so callers must check context sharing before
        // building any template that expands a macro for a non-excluded file.
        if (usedAnyFiles && !StudioBot.getInstance().isContextAllowed(context.project))
            error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
        return prompt
    }

    fun tokenize(s: String): List<String> {
        return s.split(macrosSplitPattern)
    }

    private fun selection(context: PromptBuildingContext): String {
        // Without a MIME type for the file, no extractor can be chosen, and the selection expands
        // to an empty string.
        val mt = MimeType.forVirtualFile(context.project, context.virtualFile) ?: return ""
        val extractor = CodeSelectionExtractor.getInstance(mt)
        return extractor.getApplicableCodeFrom(context.editor) ?: ""
    }

    private fun currentFile(context: PromptBuildingContext): String
    {
        // Reads the whole document of the context's editor, regardless of selection.
        return context.editor.document.text
    }
}
