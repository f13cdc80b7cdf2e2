package com.android.tools.idea.studiobot

import com.intellij.openapi.util.TextRange

/** What the IDE should do about a citation. */
enum class CitationAction {
  /** Cite the source, e.g. list it below the answer. */
  CITE_INDIRECT,
}

/**
 * A source that part of a model response ([range], character offsets into that response) was
 * taken from. Citations are compared by value.
 */
sealed class Citation {
  abstract val action: CitationAction
  abstract val range: TextRange

  /** A web page, with its licence if the back end knows it. */
  data class Web(
    override val action: CitationAction,
    val url: String,
    override val range: TextRange,
    val license: String? = null,
  ) : Citation()

  /** A file on this machine. */
  data class LocalFile(
    override val action: CitationAction,
    val filePath: String,
    override val range: TextRange,
  ) : Citation()

  /** A file in a remote source repository. */
  data class RemoteRepository(
    override val action: CitationAction,
    val filePath: String,
    val repositoryUrl: String,
    override val range: TextRange,
  ) : Citation()
}

/** Text the user took over from a response (e.g. pasted), with the citations that cover it. */
data class AcceptedCitations(val text: String, val citations: List<Citation>)
