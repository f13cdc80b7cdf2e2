/*
 * Shows a titled, bordered panel that lists citations as an HTML bulleted list, with a link that
 * expands or collapses the list once it holds more than five entries. Citations are kept in an
 * insertion-ordered set. Every state change re-renders the panel: appending, clearing, toggling
 * the expanded flag and look-and-feel changes. Rendering rebuilds the list HTML through
 * createUlTag and updates the toggle link's text, chevron and visibility. Break markers in long
 * tokens are turned into wrap points only after the HTML has been serialized.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.RoundedRectangleBorder
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.createTimelineCss
import com.android.tools.idea.studiobot.Citation
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.Icon
import javax.swing.text.html.HTMLEditorKit

@Suppress("UnstableApiUsage")
class CitationsPanel(private val project: Project, disposable: Disposable, onCopyWithoutSelection: () -> Unit, title: String,
      panelIcon: Icon) : BorderLayoutPanel() {

  /**
   * A set drops duplicate citations, and mutableSetOf keeps insertion order, so the collapsed view
   * always shows the earliest-added entries.
   */
  private val citations = mutableSetOf<Citation>()

  private val titleLabel =
        ResponsiveJBLabel(title) {
          font = JBFont.label().asBold()
        }.also {
          it.icon = panelIcon
          it.iconTextGap = JBUIScale.scale(6)
        }

  /**
   * The setter re-renders, so a click on the toggle link updates the list and the link at once.
   */
  private var isExpanded = false
    set(value) {
      field = value
      renderCitations()
    }

  private val collapseExpandLabel =
        HyperlinkLabel(SmlBundle.message("sml.studiobot.citations.showAll", citations.size)).also {
          it.icon = AllIcons.General.ChevronDown
          it.setIconAtRight(true)
          it.iconTextGap = 0

          // Clicking either the link text or the chevron icon toggles the expanded/collapsed state.
          it.addHyperlinkListener { isExpanded = !isExpanded }
          it.setUseIconAsLink(true)
        }

  private val topPanel =
        BorderLayoutPanel()
              .apply {
                isOpaque = false
                addToCenter(titleLabel)
                addToRight(collapseExpandLabel)
              }

  private val citationsText = SelectableTextPane(onCopyWithoutSelection)

  init {
    border = CitationsBorder()
    isOpaque = false

    addToTop(topPanel)
    addToBottom(citationsText)

    afterLaFChanges(disposable) {
      (citationsText.editorKit as HTMLEditorKit).styleSheet = createTimelineCss()
      renderCitations()
    }
  }

  /**
   * Appends the provided citations to the ones already in the panel. The collection must not be empty.
   */
  fun appendCitations(citations: Collection<Citation>) {
    // An empty collection fails with IllegalStateException rather than forcing a pointless
    // re-render.
    check(citations.isNotEmpty()) { "The citations list must not be empty" }
    // Citations already present are ignored by the set, but the panel is still re-rendered.
    this.citations += citations
    renderCitations()
  }

  fun clear() {
    citations.clear()
    renderCitations()
  }

  /**
   * Web citations with a null or empty url produce no item, so the list can come out as an empty
   * ul. Local files are shown as plain text, not links.
   */
  fun createUlTag(citations: Collection<Citation>): HtmlChunk.Element {
    val ulTag = HtmlChunk.ul()
    val citationsBuilder = HtmlBuilder()
    for (c in citations) {
      when (c) {
        is Citation.Web -> {
          if (!c.url.isNullOrEmpty()) {
            citationsBuilder.append(
                  HtmlChunk.li().child(HtmlChunk.tag("a").addText(BreakMarkerInserter.insertBreakMarkersInLongTokens(c.url)).attr("href", c.url)))
          }
        }

        is Citation.RemoteRepository -> {
          citationsBuilder.append(
                HtmlChunk.li()
                      .children(

                            HtmlChunk.tag("a")
                                  .addText(BreakMarkerInserter.insertBreakMarkersInLongTokens(c.repositoryUrl))
                                  .attr("href", c.repositoryUrl),
                            HtmlChunk.text(BreakMarkerInserter.insertBreakMarkersInLongTokens(" with file path ${c.filePath}"))
                      )
          )


        }

        is Citation.LocalFile -> {
          citationsBuilder.append(HtmlChunk.li().child(HtmlChunk.text(BreakMarkerInserter.insertBreakMarkersInLongTokens(c.filePath.shortenFilePath()))))
        }
      }
    }
    return citationsBuilder.wrapWith(ulTag)
  }

  private fun String.shortenFilePath(): String {
    // Falls back to the unchanged path when the file is not in the VFS, when no project dir is
    // found, or when the file is not under that dir.
    val file = LocalFileSystem.getInstance().findFileByPath(this) ?: return this
    val projectDir = project.guessProjectDir() ?: return this
    return VfsUtilCore.getRelativePath(file, projectDir) ?: this
  }

  private fun renderCitations() {
    if (citations.isEmpty()) {
      citationsText.text = null
      collapseExpandLabel.isVisible = false
    } else {
      // For example, with 8 citations collapsed, the first 5 are shown; with 3, take(3) shows all
      // of them.
      val ulTag = createUlTag(if (isExpanded) citations else citations.take(MAX_NON_COLLAPSING_CITATIONS.coerceAtMost(citations.size)))
      // Break markers inserted into long tokens become <wbr> so the text can wrap there.
      citationsText.text = HtmlBuilder()
            .append(ulTag)
            .wrapWithHtmlBody()
            .toString()
            .replace(BreakMarkerInserter.MARKER, "<wbr>")
      // The toggle appears only above five entries; with exactly 5, the link stays hidden.
      collapseExpandLabel.isVisible = citations.size > MAX_NON_COLLAPSING_CITATIONS

      val expandCollapseText =
            if (isExpanded) SmlBundle.message("sml.studiobot.citations.showLess")
            else SmlBundle.message("sml.studiobot.citations.showAll", citations.size)
      collapseExpandLabel.setHyperlinkText(expandCollapseText)
      collapseExpandLabel.icon = if (isExpanded) AllIcons.General.ChevronUp else AllIcons.General.ChevronDown
    }
  }

  /**
   * Returns a copy, so callers cannot change the panel's set.
   */
  fun currentCitations(): List<Citation> = citations.toList()

  @Suppress("UnstableApiUsage")
  private class CitationsBorder : RoundedRectangleBorder(
        insets = StudioBotUi.Metrics.Timeline.Message.BotResponse.Citations.insets,
        cornerRadius = StudioBotUi.Metrics.Timeline.Message.BotResponse.Citations.cornerRadius,
        backgroundColorProvider = StudioBotUi.Colors.Timeline.Message.BotResponse.Citations.background,
  )


  companion object {
    // This many citations are shown before the rest is collapsed behind the toggle link.
    private const val MAX_NON_COLLAPSING_CITATIONS = 5
  }
}
