/*
 * Arranges a chat message in two columns inside a Swing container: the ProfilePicture component in
 * the first column and up to six panels stacked in the second, each registered under a Role
 * constraint. Registration keeps two maps in step, one from component to role and one from role to
 * component. The sizing and layout methods look components up by role and throw when a required
 * role is missing. Both size methods first resize the second-column panels to the content width
 * and then read their heights. layoutContainer places the components top to bottom, and it does so
 * only after invalidateLayout has set the dirty flag.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.util.horizontal
import com.android.studio.ml.util.vertical
import com.android.studio.ml.util.ifIsVisible
import com.android.studio.ml.util.minimumHeight
import com.android.studio.ml.util.minimumWidth
import com.android.studio.ml.util.preferredHeight
import com.android.studio.ml.util.preferredWidth
import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.codeInsight.codeVision.ui.popup.layouter.right
import com.intellij.ui.scale.JBUIScale.scale
import com.intellij.ui.util.preferredWidth
import com.intellij.util.ui.JBFont
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2
import java.awt.Rectangle
import javax.swing.JPanel
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A layout manager for a chat message.
 *
 * The profile picture is placed in the first column and the message parts in a second column. Each
 * component is added with a [Role] constraint that determines where it is placed.
 */
class MessageLayout(
  private val hGap: Int = 16,
  private val vGap: Int = 12,
  private val feedbackGap: Int = 12,
) : LayoutManager2 {
  /**
   * Remembers each added component's role so that removeLayoutComponent can find the matching
   * entry in componentsByRole.
   */
  private val componentRoles = mutableMapOf<Component, Role>()

  /**
   * Holds one component per role; adding a second component with the same role overwrites the
   * first here, while componentRoles keeps both entries.
   */
  private val componentsByRole = mutableMapOf<Role, Component>()

  /** When this field is `true` the layout needs to be recalculated. */
  private var isDirty = true

  /** Adds a specified component to the layout. */
  override fun addLayoutComponent(name: String, comp: Component) {
    // Role.valueOf throws IllegalArgumentException when the name does not exactly match an enum
    // constant, so string constraints must use names such as "MainChunks".
    val role = Role.valueOf(name)
    addLayoutComponent(comp, role)
  }

  /**
   * Registration is synchronized on the AWT tree lock, the same lock that the size and layout
   * methods hold while reading both maps.
   */
  override fun addLayoutComponent(comp: Component, constraints: Any) {
    synchronized(comp.treeLock) {
      if (constraints !is Role) {
        throw IllegalArgumentException("All components added to this layout must have a role")
      }

      componentRoles[comp] = constraints
      componentsByRole[constraints] = comp
    }
  }

  /** Removes a specified component from the layout. */
  override fun removeLayoutComponent(comp: Component) {
    synchronized(comp.treeLock) {
      // Removing a component that was never added, or was already removed, throws instead of being
      // ignored.
      val role = componentRoles.remove(comp) ?: throw IllegalArgumentException("Component role not found")
      val current = componentsByRole[role] ?: throw IllegalArgumentException("Component not found")
      // A component that a later one with the same role replaced leaves the later one's mapping.
      if (current === comp) componentsByRole.remove(role)
    }
  }

  /**
   * Reports the parent's current inner width as the preferred width, so this method sizes only the
   * height and leaves the width to the parent.
   */
  override fun preferredLayoutSize(parent: Container): Dimension =
    synchronized(parent.treeLock) {
      // Every role except Attachments is required; error() throws IllegalStateException, so sizing
      // fails until all of them have been added as JPanels where a cast is applied.
      val profilePicture = componentsByRole[Role.ProfilePicture] ?: error("Profile picture missing")
      val mainChunks = componentsByRole[Role.MainChunks] as? JPanel ?: error("Main chunks container missing")
      val attachments = componentsByRole[Role.Attachments] as? JPanel
      val citations = componentsByRole[Role.Citations] as? JPanel ?: error("Citations container missing")
      val promptCitations = componentsByRole[Role.PromptCitations] as? JPanel ?: error("Prompt citations container missing")
      val verifiedChunks = componentsByRole[Role.VerifiedResponse] as? JPanel ?: error("Verified response container missing")
      val feedbackButtons = componentsByRole[Role.FeedbackButtons] as? JPanel ?: error("Feedback buttons missing")

      val availableWidth = parent.width - parent.insets.horizontal

      // Subtracts the picture width and the scaled gap only when the picture is shown; otherwise
      // the second column gets the whole inner width.
      val contentWidth = availableWidth - profilePicture.ifIsVisible { scale(hGap) + it.preferredWidth() }

      // Each panel is given the column width and a zero height before its preferred height is
      // read, so a panel whose height depends on its width is measured at the width it will have.
      mainChunks.size = Dimension(contentWidth, 0)
      attachments?.size = Dimension(contentWidth, 0)
      verifiedChunks.size = Dimension(contentWidth, 0)
      citations.size = Dimension(contentWidth, 0)
      promptCitations.size = Dimension(contentWidth, 0)

      val scaledVGap = scale(vGap)

      val attachmentsHeight =
        attachments.ifIsVisible { it.preferredHeight() + scaledVGap }

      val citationsHeight =
        citations.ifIsVisible { it.preferredHeight() + scaledVGap }

      val promptCitationsHeight =
        promptCitations.ifIsVisible { it.preferredHeight() + scaledVGap }

      // A visible panel with no children adds neither height nor a gap, which matches the check in
      // layoutContainer.
      val verifiedResponseHeight =
        if (verifiedChunks.isVisible && verifiedChunks.componentCount > 0)
          verifiedChunks.preferredHeight() + scaledVGap
        else
          0

      // The feedback row is separated by feedbackGap rather than vGap.
      val feedbackButtonsHeight =
        if (feedbackButtons.isVisible && feedbackButtons.componentCount > 0)
          feedbackButtons.preferredHeight() + scale(feedbackGap)
        else 0

      // Half the label font size, rounded, plus one scaled pixel. For example, a 13pt font gives
      // 6.5, which rounds to 7, and at 1x scale the offset is 8.
      val labelFontHeightOffset = (JBFont.label().size2D / 2).roundToInt() + scale(1)

      // Uses the picture's current bounds from the last layoutContainer, not its preferred size.
      // For example, with y 0, height 32 and an offset of 8, the second column starts at 8.
      val secondColumnY = profilePicture.y + profilePicture.height / 2 - labelFontHeightOffset

      // The message is as tall as the taller of the two columns: the picture alone, or the second
      // column's starting offset plus every stacked panel and its gap.
      val maxComponentHeight =
        maxOf(
          profilePicture.preferredHeight(),
          secondColumnY +
          mainChunks.preferredHeight() +
          attachmentsHeight +
          citationsHeight +
          promptCitationsHeight +
          verifiedResponseHeight +
          feedbackButtonsHeight,
        )

      Dimension(availableWidth, maxComponentHeight + parent.insets.vertical)
  }

  override fun minimumLayoutSize(parent: Container): Dimension =
    synchronized(parent.treeLock) {
      val profilePicture = componentsByRole[Role.ProfilePicture] ?: error("Profile picture missing")
      val mainChunks = componentsByRole[Role.MainChunks] as? JPanel ?: error("Main chunks container missing")
      val attachments = componentsByRole[Role.Attachments] as? JPanel
      val citations = componentsByRole[Role.Citations] as? JPanel ?: error("Citations container missing")
      val promptCitations = componentsByRole[Role.PromptCitations] as? JPanel ?: error("Prompt citations container missing")
      val verifiedChunks = componentsByRole[Role.VerifiedResponse] as? JPanel ?: error("Verified response container missing")
      val feedbackButtons = componentsByRole[Role.FeedbackButtons] as? JPanel ?: error("Feedback buttons missing")

      // The feedback width counts only when the panel is both visible and non-empty, as in the
      // height sums.
      val isFeedbackContainerVisible = feedbackButtons.isVisible && feedbackButtons.componentCount > 0

      val feedbackButtonsMinimumWidth =
        if (isFeedbackContainerVisible) feedbackButtons.minimumWidth() else 0

      val availableWidth = parent.width - parent.insets.horizontal

      // maxContentWidth still depends on the parent's current width, so the minimum width tracks
      // the space the parent has, not only the children's own minimums.
      val maxContentWidth = availableWidth - profilePicture.ifIsVisible { scale(hGap) + it.minimumWidth() }

      // Takes the widest requirement in the second column. Attachments is not included here,
      // though it is resized below.
      val contentMinimumWidth =
        calculateChunksWidth(mainChunks, maxContentWidth)
          .coerceAtLeast(citations.ifIsVisible { it.minimumWidth() })
          .coerceAtLeast(promptCitations.ifIsVisible { it.minimumWidth() })
          .coerceAtLeast(calculateChunksWidth(verifiedChunks, maxContentWidth))
          .coerceAtLeast(feedbackButtonsMinimumWidth)

      // Adds the picture's minimum width and the gap without a visibility check, unlike
      // maxContentWidth above.
      val minimumWidth =
        profilePicture.minimumWidth() +
        scale(hGap) +
        contentMinimumWidth +
        parent.insets.horizontal

      // The panels are resized to the minimum content width so that the minimum heights below are
      // measured at that width.
      mainChunks.size = Dimension(contentMinimumWidth, 0)
      attachments?.size = Dimension(contentMinimumWidth, 0)
      verifiedChunks.size = Dimension(contentMinimumWidth, 0)
      citations.size = Dimension(contentMinimumWidth, 0)
      promptCitations.size = Dimension(contentMinimumWidth, 0)

      val scaledVGap = scale(vGap)

      val attachmentsHeight =
        attachments.ifIsVisible { it.minimumHeight() + scaledVGap }

      val citationsHeight =
        citations.ifIsVisible { it.minimumHeight() + scaledVGap }

      val promptCitationsHeight =
        promptCitations.ifIsVisible { it.minimumHeight() + scaledVGap }

      val verifiedResponseHeight =
        if (verifiedChunks.isVisible && verifiedChunks.componentCount > 0)
          verifiedChunks.minimumHeight() + scaledVGap
        else
          0

      val feedbackButtonsHeight =
        if (feedbackButtons.isVisible && feedbackButtons.componentCount > 0)
          feedbackButtons.minimumHeight() + scale(feedbackGap)
        else 0

      val labelFontHeightOffset = (JBFont.label().size2D / 2).roundToInt() + scale(1)

      val secondColumnY = profilePicture.y + profilePicture.height / 2 - labelFontHeightOffset

      val maxComponentHeight =
        maxOf(
          profilePicture.minimumHeight(),
          secondColumnY +
          mainChunks.minimumHeight() +
          attachmentsHeight +
          citationsHeight +
          promptCitationsHeight +
          verifiedResponseHeight +
          feedbackButtonsHeight
        )

      val minimumHeight = maxComponentHeight + parent.insets.vertical

      Dimension(minimumWidth, minimumHeight)
    }

  /**
   * Places no upper limit on the container's size.
   */
  override fun maximumLayoutSize(target: Container?): Dimension =
    Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

  /** Positions the components of the parent container. */
  override fun layoutContainer(parent: Container) {

    // Skips all work until invalidateLayout marks the layout dirty again.
    if (!isDirty) {
      return
    }

    synchronized(parent.treeLock) {

      // Returning here also leaves layoutContainer without clearing isDirty, so the next call
      // tries again once the parent has a width.
      if (parent.width <= 0) return

      val parentInsets = parent.insets
      val contentArea =
        Rectangle(
          parentInsets.left,
          parentInsets.top,
          parent.width - parentInsets.horizontal,
          parent.height - parentInsets.vertical,
        )

      val profilePicture = componentsByRole[Role.ProfilePicture] ?: error("Profile picture missing")

      // Layout Profile Picture
      with(profilePicture) { setBounds(contentArea.x, contentArea.y, preferredWidth(), preferredHeight()) }

      val mainChunks = componentsByRole[Role.MainChunks] as? JPanel ?: error("Main chunks container missing")
      val attachments = componentsByRole[Role.Attachments] as? JPanel

      // The second column starts one scaled hGap to the right of the picture's right edge.
      val secondColumnX = profilePicture.bounds.right + scale(hGap)
      val secondColumnAvailableWidth =
        contentArea.width - profilePicture.width - scale(hGap)
      // Uses the full column width, capped by the panel's maximum width when one has been set.
      val chunksWidth = calculateChunksWidth(mainChunks, secondColumnAvailableWidth)
      mainChunks.size = Dimension(chunksWidth, mainChunks.height)

      // Layout Main Chunks
      val labelFontHeightOffset = (JBFont.label().size2D / 2).roundToInt() + scale(1)
      val secondColumnY = profilePicture.y + profilePicture.height / 2 - labelFontHeightOffset
      // An invisible panel keeps its position but receives no height, so the next row starts
      // directly at its top.
      mainChunks.setBounds(secondColumnX, secondColumnY, chunksWidth, mainChunks.ifIsVisible { mainChunks.preferredHeight() })
      // currentY tracks the bottom of the last placed row; each following visible row starts one
      // gap below it.
      var currentY = mainChunks.bounds.bottom
      val scaledVGap = scale(vGap)

      // Layout Attachments
      attachments?.setBounds(secondColumnX, currentY + scaledVGap, chunksWidth, attachments.ifIsVisible { it.preferredHeight() })
      // A hidden attachments panel does not move currentY.
      if (attachments?.isVisible == true) currentY = attachments.bounds.bottom

      // Layout Citations
      val promptCitations = componentsByRole[Role.PromptCitations] as? JPanel ?: error("Prompt citations container missing")
      val citations = componentsByRole[Role.Citations] as? JPanel ?: error("Citations container missing")

      // Both citation panels share one width so that their edges line up when both are shown.
      val commonCitationsPanelWidth =
        calculateCommonCitationsPanelWidth(citations, promptCitations, secondColumnAvailableWidth)

      // Prompt citations are placed above citations.
      promptCitations.takeIf { it.isVisible }?.let { component ->
        component.size = Dimension(commonCitationsPanelWidth, component.height)
        component.setBounds(secondColumnX, currentY + scaledVGap, commonCitationsPanelWidth, component.preferredHeight())
        currentY = promptCitations.bounds.bottom
      }

      citations.takeIf { it.isVisible }?.let { component ->
        component.size = Dimension(commonCitationsPanelWidth, component.height)
        component.setBounds(secondColumnX, currentY + scaledVGap, commonCitationsPanelWidth, component.preferredHeight())
        currentY = citations.bounds.bottom
      }

      val verifiedChunks = componentsByRole[Role.VerifiedResponse] as? JPanel ?: error("Verified response container missing")
      // A visible but empty panel is skipped, as in the size calculations.
      if (verifiedChunks.isVisible && verifiedChunks.componentCount > 0) {
        // The verified panel is sized on its own, not with chunksWidth, so a different maximum
        // width can make it narrower or wider than the main chunks.
        val verifiedChunksWidth = calculateChunksWidth(verifiedChunks, secondColumnAvailableWidth)
        verifiedChunks.size = Dimension(verifiedChunksWidth, verifiedChunks.height)
        verifiedChunks.setBounds(secondColumnX, currentY + scaledVGap, verifiedChunksWidth, verifiedChunks.preferredHeight())
        currentY = verifiedChunks.bounds.bottom
      }

      // Feedback buttons
      val feedbackButtons = componentsByRole[Role.FeedbackButtons] as? JPanel ?: error("Feedback buttons missing")
      if (feedbackButtons.isVisible && feedbackButtons.componentCount > 0) {
        with(feedbackButtons) {
          // Unlike the other rows, the buttons keep their preferred width instead of being
          // stretched to the column width.
          setBounds(secondColumnX, currentY + scale(feedbackGap), preferredWidth(), preferredHeight())
        }
      }
    }

    // Reached only after a full layout pass.
    isDirty = false
  }

  private fun calculateCommonCitationsPanelWidth(
    citations: JPanel,
    promptCitations: JPanel,
    secondColumnAvailableWidth: Int,
  ): Int =
    if (promptCitations.isVisible && citations.isVisible)
      /**
       * With both panels visible, the wider of the two clamped preferred widths wins. For example,
       * preferred widths of 300 and 700 with 500 available give max(300, 500) = 500.
       */
      max(
        promptCitations.preferredWidth.coerceAtMost(secondColumnAvailableWidth),
        citations.preferredWidth.coerceAtMost(secondColumnAvailableWidth),
      )
    else if (citations.isVisible) citations.preferredWidth.coerceAtMost(secondColumnAvailableWidth)
    else promptCitations.preferredWidth.coerceAtMost(secondColumnAvailableWidth)

  /**
   * Returns 0 for a hidden container; otherwise it returns the available width, capped by the
   * maximum size only when one was set explicitly. For example, 500 available and a maximum of 400
   * give 400.
   */
  private fun calculateChunksWidth(chunkContainer: Container, availableWidth: Int): Int {
    if (!chunkContainer.isVisible) return 0

    val chunksMaxWidth = if (chunkContainer.isMaximumSizeSet) chunkContainer.maximumSize.width else Int.MAX_VALUE

    return availableWidth.coerceAtMost(chunksMaxWidth)
  }

  override fun getLayoutAlignmentX(target: Container?) = 0.0f

  override fun getLayoutAlignmentY(target: Container?) = 0.0f

  /**
   * Called by AWT when the container is invalidated, which is the only place that re-enables
   * layoutContainer.
   */
  override fun invalidateLayout(target: Container?) {
    isDirty = true
  }

  /**
   * Constraint values passed when adding components; each role holds at most one component in
   * componentsByRole.
   */
  enum class Role {
    ProfilePicture,
    MainChunks,
    Attachments,
    Citations,
    PromptCitations,
    VerifiedResponse,
    FeedbackButtons,
  }
}
