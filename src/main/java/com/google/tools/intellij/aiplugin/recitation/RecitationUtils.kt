/*
 * Converts lists from the cloudcode_pa API model into studiobot Citation objects. Plain citations
 * become Web citations, while prompt citations become RemoteRepository when a repository URI is
 * present and LocalFile otherwise. Entries without a URI or file path are dropped, a null list
 * gives an empty list, and every result uses CITE_INDIRECT.
 */
package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.CitationAction
import com.google.api.services.cloudcode_pa.v1internal.model.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.PromptCitation
import com.intellij.openapi.util.TextRange

object RecitationUtils {
    fun buildCitationsList(citations: List<Citation>?): List<com.android.tools.idea.studiobot.Citation> {
        return citations?.filter {
            // Filter out any CloudCodePa citations that don't have a URI.
            !it.uri.isNullOrEmpty()
        }?.map {
            com.android.tools.idea.studiobot.Citation.Web(
                action = CitationAction.CITE_INDIRECT,
                url = it.uri,
                range = TextRange(convertIndex(it.startIndex), convertIndex(it.endIndex)),
                license = it.license
            )
        } ?: listOf()
    }

    fun buildPromptCitationsList(promptCitations: List<PromptCitation>?): List<com.android.tools.idea.studiobot.Citation> {
        return promptCitations?.filter {
            // Filter out any CloudCodePa PromptCitation that doesn't have a filepath.
            !it.filepath.isNullOrEmpty()
        }?.map {
            // A null or empty repository URI both select LocalFile.
            if (it.repositoryUri.isNullOrEmpty())
                com.android.tools.idea.studiobot.Citation.LocalFile(
                    action = CitationAction.CITE_INDIRECT,
                    filePath = it.filepath,
                    range = TextRange(convertIndex(it.startIndex), convertIndex(it.endIndex))
                )
            else
                com.android.tools.idea.studiobot.Citation.RemoteRepository(
                    action = CitationAction.CITE_INDIRECT,
                    filePath = it.filepath,
                    repositoryUrl = it.repositoryUri,
                    range = TextRange(convertIndex(it.startIndex), convertIndex(it.endIndex))
                )
        } ?: listOf()
    }

    /**
     * A null index becomes 0, so a citation with no start and an end of 12 gets the range 0..12;
     * Long.toInt keeps only the low 32 bits of larger values.
     */
    private fun convertIndex(idx: Long?): Int {
        return idx?.toInt() ?: 0
    }
}
