package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.tools.idea.studiobot.MimeType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val DOC_COMMENT = Regex("""^/\*\*[\s\S]*\*/$""")

/**
 * A text chunk that is only a documentation comment (`/** … */`, as the model answers a
 * "document this" request) becomes a Kotlin code chunk that can be inserted or merged as docs.
 */
fun Flow<SmlConversation.ResponseChunk>.docstringToCodeBlock(): Flow<SmlConversation.ResponseChunk> = map { chunk ->
  val text = (chunk as? SmlConversation.TextChunk)?.text?.trim()
  if (text == null || !DOC_COMMENT.matches(text)) chunk
  else SmlConversation.CodeChunk(
    text = text,
    metadata = chunk.metadata,
    language = MimeType.KOTLIN,
    fragments = listOf(CodeFragment(MimeType.KOTLIN, CodeFragmentType.COMMENT, text)),
    actions = listOf(CodeBlockAction.INSERT_AT_CURSOR, CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY),
  )
}
