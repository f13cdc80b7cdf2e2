package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ui.CenterContentLayout
import com.android.studio.ml.bot.ui.RoundedRectangleBorder
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.util.horizontal
import com.android.studio.ml.util.onClickAction
import com.android.studio.ml.util.vertical
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.util.preferredHeight
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import org.jsoup.Jsoup

/**
 * This is an upper bound: with fewer configured sample queries, all of them are shown.
 */
private const val SHOWN_SAMPLE_QUERIES_COUNT = 4

/**
 * Generates and displays the UI for an empty state, which consists of a title and a list of sample
 * queries. Each sample query is a clickable link that invokes a callback when clicked.
 *
 * @param onQueryClick A callback to be invoked when a sample query is clicked.
 */
internal class EmptyStatePanel(private val onQueryClick: (String) -> Unit) :
  JPanel(CenterContentLayout()) {

  /**
   * Contains the title and clickable info labels,
   * to be displayed at the center of the empty state panel.
   *
   * ```
   * |--------------------------|
   * |       (title label)      |
   * |<- (margin) ->[link 1]<-(margin)->
   * |<- (margin) ->[..... ]<-(margin)->
   * |<- (margin) ->[link n]<-(margin)->
   * |--------------------------|
   * ```
   */
  private val infoPanel =
    object : JPanel() {
      init {
        layout = VerticalListLayout(JBUIScale.scale(10), this, false)
        border = InfoPanelBorder()
        alignmentX = 0.5f // keeps the panel at the center of the box
      }

      // Reporting the minimum as set makes layouts use the overridden getMinimumSize. The panel
      // then can't shrink below its preferred height.
      override fun isMinimumSizeSet(): Boolean = true

      /**
       * Set the minimal component height to match the component's preferred height.
       */
      override fun getMinimumSize(): Dimension =
        Dimension(super.getMinimumSize().width, preferredHeight)
    }

  /**
   * The title and label container
   */
  private val rootPanel =
    JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(
        JLabel(SmlIcons.BotAvatarLarge).apply {
          alignmentX = Component.CENTER_ALIGNMENT
        }
      )
      // Add vertical gap
      add(Box.createVerticalStrut(JBUIScale.scale(20)))
      // Add info panel
      add(infoPanel)

      // We will limit panel's width and let the content fill that size
      minimumSize = JBDimension(280, 0)
      // Width is capped at a scaled 400 while height is unbounded. The BoxLayout honours this
      // maximum, so the content wraps within the limit.
      maximumSize = JBDimension(400, Integer.MAX_VALUE)
    }

  init {
    border = JBUI.Borders.empty(10, 50)
    add(rootPanel)

    // Populates the panel once at construction. Later calls re-randomise the queries.
    refreshSampleQueries()
  }

  /**
   * Computes a set of new sample queries and modifies the panel content to display them.
   */
  fun refreshSampleQueries() {
    val sampleQueries = ProductBrandingProvider.getInstance().sampleQueries
    // Order is random on every refresh. For example, 10 queries yield 4 distinct ones, and 2 yield
    // both.
    val queries = sampleQueries.shuffled().take(
      minOf(SHOWN_SAMPLE_QUERIES_COUNT, sampleQueries.size))

    // Clears the old content first, so a refresh replaces the welcome label and links instead of
    // appending to them.
    infoPanel.removeAll()

    infoPanel.add(JBLabel(ProductBrandingProvider.getInstance().chatWelcomeMessage))

    val sampleQueriesToDisplay = queries.size

    repeat(sampleQueriesToDisplay) {
      val label = LinkLabel(queries[it])
      // The label text is read at click time and may contain markup. handleLabelClick strips it.
      label.onClickAction { handleLabelClick(label.text) }
      infoPanel.add(label.avoidStretching())
    }
  }

  private fun handleLabelClick(rawText: String) {
    // Jsoup drops tags and decodes entities, so "<b>Fix&amp;run</b>" becomes "Fix&run".
    val cleanedUpText = Jsoup.parse(rawText).text()
    onQueryClick(cleanedUpText)
  }

  /**
   * Wraps the component in a transparent panel using PreferredSizeLayout. It keeps its preferred
   * width instead of stretching, and the rounded background shows through.
   */
  private fun JComponent.avoidStretching(): JPanel =
    JPanel().also {
      it.layout = PreferredSizeLayout()
      it.add(this)
      it.isOpaque = false
    }

  /** A border with just an inset area and a rounded stroke painting. */
  private class InfoPanelBorder :
    RoundedRectangleBorder(
      cornerRadius = StudioBotUi.Metrics.Timeline.EmptyState.cornerRadius,
      insets = StudioBotUi.Metrics.Timeline.EmptyState.insets,
      backgroundColorProvider = StudioBotUi.Colors.Timeline.EmptyState.background,
      strokeColorProvider = StudioBotUi.Colors.Timeline.EmptyState.border,
      strokeThickness = JBUIScale.scale(1),
    )

  /**
   * This layout limits the width of the component to its parent while maintaining component's
   * preferred size.
   *
   * Note that in this implementation only one component will be taken into account.
   */
  private class PreferredSizeLayout : AbstractLayoutManager() {
    override fun preferredLayoutSize(parent: Container): Dimension =
      synchronized(parent.treeLock) {
        // single() throws unless the wrapper holds exactly one child.
        parent.components
          .single()
          .let {
            // The child's width is set before its preferred size is queried, so wrapping content
            // measures at the available width. For example, a 300px parent with 10px side insets
            // measures at 280px.
            it.setSize(
              Dimension(parent.width - parent.insets.horizontal, it.height)
            ) // limit this width for preferredSize at parent's width
            it.preferredSize
          }
          .run {
            // Account parent's insets
            Dimension(width + parent.insets.horizontal, height + parent.insets.vertical)
          }
      }

    override fun layoutContainer(parent: Container) {
      synchronized(parent.treeLock) {
        parent.components.single().let {
          it.setSize(
            Dimension(parent.width - parent.insets.horizontal, it.height)
          ) // limit this width for preferredSize at parent's width
          it.preferredSize.run {
            // The width is clamped to the space inside the insets, and the height is the preferred
            // height at that width.
            it.setBounds(
              parent.insets.left,
              parent.insets.top,
              width.coerceAtMost(parent.width - parent.insets.horizontal),
              height,
            )
          }
        }
      }
    }
  }
}
