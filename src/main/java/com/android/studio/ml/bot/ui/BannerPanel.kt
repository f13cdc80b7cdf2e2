package com.android.studio.ml.bot.ui

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.bot.ui.timeline.SelectableTextPane
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.TintRGBImageFilter
import com.android.studio.ml.util.createTimelineCss
import com.android.studio.ml.util.horizontal
import com.android.studio.ml.util.ifIsVisible
import com.android.studio.ml.util.preferredHeight
import com.android.studio.ml.util.preferredWidth
import com.android.studio.ml.util.removeFirstParagraphTopMargin
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.studio.ml.util.vertical
import com.android.studio.ml.util.whenVisibilityChanges
import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.codeInsight.codeVision.ui.popup.layouter.right
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.ScalableIcon
import com.intellij.ui.components.AnActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.icons.RgbImageFilterSupplier
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Insets
import java.awt.image.RGBImageFilter
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.text.html.HTMLEditorKit
import org.jetbrains.annotations.Nls

/**
 * UI Component to render a banner.
 *
 * Use the create<variant> functions to make sure to create the correct variant of the panel.
 *
 * @param onDismiss If not null, a dismiss `x` button is added. When the user clicks, the handler is executed.
 * @param fullWidth If true, the panel is drawn with top and bottom stroke lines instead of a rounded border.
 */
@Suppress("UseJBColor")// Those color are special colors for the banner variants
internal class BannerPanel private constructor(
  parentDisposable: Disposable,
  icon: Icon,
  foregroundColor: () -> Color,
  private val backgroundColor: () -> Color,
  private val strokeColor: () -> Color,
  private val cornerRadius: Float,
  val tintIcon: Boolean = true,
  @Nls @RichText.Html text: String = "",
  @Nls title: String? = null,
  onDismiss: (BannerPanel.() -> Unit)? = null,
  private val strokeWidth: Int = StudioBotUi.Metrics.BannerPanel.strokeWidth,
  insets: Insets = StudioBotUi.Metrics.BannerPanel.insets,
  iconTextGapWidth: Int = StudioBotUi.Metrics.BannerPanel.iconTextGap,
  titleTextGapHeight: Int = StudioBotUi.Metrics.BannerPanel.titleTextGap,
  actions: List<AnAction> = listOf(),
  private val fullWidth: Boolean = false,
) : JPanel() {

  private val iconLabel = JBLabel()

  private val textEditorPane =
    SelectableTextPane()
    .apply {
      foreground = foregroundColor()
    }

  private val titleLabel = ResponsiveJBLabel("") {
    foreground = foregroundColor()
    font = JBFont.label().deriveFont(Font.BOLD)
  }

  var title: String?
    /** Returns current title */
    get() = titleLabel.text

    /** Sets the title of the panel. A null or blank title hides the title label. */
    set(@Nls @RichText.Html value) {
      titleLabel.text = value
      // Hiding a blank title also makes the text move up next to the icon.
      titleLabel.isVisible = !value.isNullOrBlank()
    }

  var text: String
    /** Returns current text */
    get() = textEditorPane.text

    /** Sets the HTML text for the panel. */
    set(@Nls @RichText.Html value) {
      this.textEditorPane.text = value
    }

  private val dismissAction = object : AnAction(
    SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
    null,
    AllIcons.Actions.Close) {

    override fun getActionUpdateThread(): ActionUpdateThread {
      // The update step for this action runs on a background thread.
      return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
      // The handler receives this panel. The panel does not hide or remove itself.
      onDismiss?.invoke(this@BannerPanel)
    }
  }

  private val dismissButton = ActionButton(
    dismissAction,
    null,// default presentation
    "BannerPanel",
    JBDimension(16, 16)
    ).apply {
      // With no handler the button stays hidden, and the layout reserves no space for it.
      isVisible = onDismiss != null
    }


  val actionPanel : JPanel = JPanel().apply {
    layout = HorizontalListLayout(12, this, false, 0)
    // Non-opaque, so the banner background painted by the border shows through.
    isOpaque = false
  }


  private fun updateEditorPaneStyle() {
    textEditorPane.font = JBFont.label()
    textEditorPane.foreground = StudioBotUi.Colors.Timeline.Chunk.foreground()
    val kit = textEditorPane.editorKit as HTMLEditorKit
    val css = createTimelineCss()
    kit.styleSheet = css
  }

  private fun tintIfNeeded(icon: Icon?): Icon? {
    // Tinting is done only when tintIcon is set and an icon exists. The filter reads strokeColor()
    // when the filter is requested.
    if (!tintIcon || icon == null) return icon
    return IconLoader.filterIcon(
      icon,
      object : RgbImageFilterSupplier {
        override fun getFilter(): RGBImageFilter = TintRGBImageFilter(strokeColor())
      },
    )
  }

  init {
    // The layout must be installed before the add calls, so each component is registered under its
    // Role.
    layout = BannerLayout(iconTextGapWidth, titleTextGapHeight)

    // The border supplies the padding, and layout reads it through parent.insets.
    setPaddingInsets(insets)
    add(iconLabel, BannerLayout.Role.Icon)
    add(textEditorPane, BannerLayout.Role.Text)
    add(titleLabel, BannerLayout.Role.Title)
    add(dismissButton, BannerLayout.Role.Dismiss)

    // When there are no actions, the action panel is never added and the layout leaves out the
    // actions row.
    if(actions.isNotEmpty()) {
      actions.forEach { action ->
        val link = AnActionLink(action, action.templateText?:"")
        actionPanel.add(link)
      }
      add(actionPanel, BannerLayout.Role.Actions)
    }

    // The background comes from the border's painting, not from the panel filling itself.
    isOpaque = false

    iconLabel.icon = tintIfNeeded(icon)
    // The first paragraph's top margin is stripped only for constructor text. Text set later
    // through the property is used as given.
    this.text = removeFirstParagraphTopMargin(text)
    this.title = title
    // A title shown or hidden switches the layout between its two arrangements, so the panel has
    // to be laid out again. The listener is tied to parentDisposable.
    titleLabel.whenVisibilityChanges(parentDisposable) {
      revalidateAndRepaint()
    }
   // This runs last and resets the pane's font, foreground and stylesheet. After it, the text
   // pane's foreground is the timeline chunk color, not the variant's foreground.
   updateEditorPaneStyle()
  }

  fun setPaddingInsets(insets: Insets) {
    // In full width, only the top and bottom lines of strokeWidth are drawn. The inner border has
    // no stroke and no radius, and still paints the background and supplies the insets.
    border = if(fullWidth) {
      JBUI.Borders.compound(
        JBUI.Borders.customLine(
          strokeColor(),
          strokeWidth,
          0,
          strokeWidth,
          0),
        BannerBorder(
          backgroundColor,
          strokeColor,
          0,
          insets,
          0f
        )
      )
    } else {
      BannerBorder(backgroundColor,
        strokeColor,
        strokeWidth,
        insets,
        cornerRadius)
    }
  }

  /**
   * Custom border for this panel.
   */
  private class BannerBorder(
    backgroundColor: () -> Color, strokeColor: () -> Color, strokeWidth: Int, insets: Insets, cornerRadius: Float
  ) : RoundedRectangleBorder(insets, cornerRadius, backgroundColor, strokeColor, strokeWidth)

  /**
   * Custom layout for [BannerPanel].
   *
   * The layouts hierarchy:
   * ```text
   * ________________________
   * | Icon |    Title       |   <-- titleLabel
   * |        Text           |   <-- text
   * ```
   * If the title label is not displayed, then it looks like this:
   * ```text
   * ________________________
   * | Icon |    Text        |
   * |      |    Actions     |   <-- actions
   * ```
   *
   * The layout is constructed based on the provided components. Roles identify each component.
   *
   * @param hGapSize horizontal gap between the [Role.Icon] and [Role.Text] or [Role.Title] components
   * @param vGapSize vertical gap between the [Role.Title] and [Role.Text] components
   */
  private class BannerLayout(private val hGapSize: Int, private val vGapSize: Int) : AbstractLayoutManager() {

    enum class Role {
      Icon, Text, Title, Dismiss, Actions
    }
    var iconLabel: Component? = null
    var textLabel: Component? = null
    var titleLabel: Component? = null
    var dismissButton: Component? = null
    var actionPanel: Component? = null

    /**
     * Components must be added with a Role constraint. Adding by name is rejected.
     */
    override fun addLayoutComponent(name: String, comp: Component) = throw UnsupportedOperationException("Unsupported, use addLayoutComponent(Component, Any?)")
    override fun addLayoutComponent(comp: Component, constraints: Any?): Unit = synchronized(comp.treeLock) {
      // Each Role keeps one component, so adding a second one with the same Role replaces the
      // first.
      check(constraints is Role) { "The only acceptable constraints are provided by the Role enum" }
      when (constraints) {
        Role.Icon -> iconLabel = comp
        Role.Text -> textLabel = comp
        Role.Title -> titleLabel = comp
        Role.Dismiss -> dismissButton = comp
        Role.Actions -> actionPanel = comp
      }
    }

    /**
     * Only components that were registered through a Role can be removed.
     */
    override fun removeLayoutComponent(comp: Component): Unit = synchronized(comp.treeLock) {
      when (comp) {
        iconLabel -> iconLabel = null
        textLabel -> textLabel = null
        titleLabel -> titleLabel = null
        dismissButton -> dismissButton = null
        actionPanel -> actionPanel = null
        else -> error("Trying to remove unknown component: $comp")
      }
    }

    /**
     * Width is the insets plus the widest row plus the dismiss column. Height is the insets plus
     * the tallest of icon, stacked rows and dismiss button; the first row is as tall as the icon and
     * dismiss button too, as the layout starts the next row below them. For example, icon 16, title
     * 14, gap 4, text 40, a 16 dismiss button and no actions gives insets + max(16, 16 + 44, 16) =
     * insets + 60.
     */
    override fun preferredLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
      val insets = parent.insets
      // Icon, text, title and dismiss must all be registered, or sizing fails. Actions are
      // optional and count as 0 when absent.
      val iconPrefSize = (iconLabel ?: error("Missing icon component")).preferredSize
      val textPrefSize = (textLabel ?: error("Missing text component")).preferredSize
      val titleLabel = titleLabel ?: error("Missing title component")
      val titlePrefSize = titleLabel.ifIsVisible { titleLabel.preferredSize }
      val dismissButton = dismissButton ?: error("Missing dismiss component")
      val dismissPrefSize = dismissButton.preferredSize
      // Gaps are given in unscaled pixels and scaled here, so the layout follows the IDE scale
      // factor.
      val hGapSize = JBUIScale.scale(this.hGapSize)
      // The dismiss column includes the gap before the button. A hidden button takes no width.
      val dismissWidth = dismissButton.ifIsVisible { hGapSize + dismissPrefSize.width }
      val dismissHeight = dismissButton.ifIsVisible { dismissPrefSize.height }
      val actionContainerWidth = actionPanel?.preferredWidth() ?: 0
      val actionContainerHeight = actionPanel?.preferredHeight() ?: 0

      val firstRowTextWidth = if (titleLabel.isVisible) titlePrefSize.width else textPrefSize.width
      val firstRowWidth = iconPrefSize.width + hGapSize + firstRowTextWidth
      val secondRowWidth = titleLabel.ifIsVisible { textPrefSize.width }
      val thirdRowWidth = actionPanel.ifIsVisible { actionContainerWidth }
      // Without a title, the text moves up into the first row beside the icon.
      val firstRowHeight = maxOf(iconPrefSize.height, dismissHeight, if (titleLabel.isVisible) titlePrefSize.height else textPrefSize.height)
      val secondRowHeight = titleLabel.ifIsVisible { JBUIScale.scale(vGapSize) + textPrefSize.height }
      val thirdRowHeight = actionPanel.ifIsVisible { JBUIScale.scale(vGapSize) + actionContainerHeight }

      Dimension(
        insets.horizontal +
        maxOf(firstRowWidth, secondRowWidth, thirdRowWidth) +
        dismissWidth,
        insets.vertical +
        maxOf(
          iconPrefSize.height,
          firstRowHeight + secondRowHeight + thirdRowHeight,
          dismissHeight))
    }

    override fun layoutContainer(parent: Container): Unit = synchronized(parent.treeLock) {
      val insets = parent.insets
      val iconLabel = iconLabel ?: error("Missing icon component")
      val iconSize = iconLabel.preferredSize

      // The icon is pinned to the top-left inner corner at its preferred size.
      iconLabel.setBounds(insets.left, insets.top, iconSize.width, iconSize.height)

      val hGapSize = JBUIScale.scale(this.hGapSize)
      val dismissButton = dismissButton ?: error("Missing dismiss component")
      val dismissWidth = dismissButton.preferredWidth()
      val dismissXfirstRow = if (dismissButton.isVisible) hGapSize + dismissWidth else 0

      // Width left for the first-row label. For example, with parent 300, insets 8+8, dismiss 16
      // plus gap 8, gap 8 and icon 16, it is 300 - 16 - 24 - 8 - 16 = 236.
      val firstRowLabelWidth = parent.width - insets.horizontal - dismissXfirstRow - hGapSize - iconSize.width
      // With a title, the second row runs under the icon, across the whole inner width.
      val secondRowLabelWidth = parent.width - insets.horizontal
      val titleLabel = titleLabel ?: error("Missing title component")
      val textLabel = textLabel ?: error("Missing text component")
      if (titleLabel.isVisible) {
        // Setting the final width before reading preferredSize lets the title's preferred height
        // reflect wrapping at that width. The current height is kept until setBounds applies the
        // real one.
        titleLabel.size = Dimension(firstRowLabelWidth, titleLabel.height)
        titleLabel.setBounds(
          iconLabel.bounds.right + hGapSize, insets.top, firstRowLabelWidth, titleLabel.preferredSize.height
        )
        if (dismissButton.isVisible) {
          dismissButton.setBounds(
            parent.width - insets.right - dismissWidth, insets.top, dismissWidth,dismissButton.preferredHeight()
          )
        }

        // Same ordering as for the title. The text spans the full inner width here, so its
        // preferred height has to be measured at that width.
        textLabel.size = Dimension(secondRowLabelWidth, textLabel.height)
        // The text row starts below the tallest of icon, dismiss button and title, plus the scaled
        // vertical gap. Content cannot overlap even when the icon is taller than the title.
        val secondRowHeightY =
          maxOf(iconLabel.bounds.bottom, dismissButton.ifIsVisible { dismissButton.bounds.bottom }, titleLabel.bounds.bottom) +
          JBUIScale.scale(vGapSize)
        textLabel.setBounds(
          insets.left,
          secondRowHeightY,
          secondRowLabelWidth,
          textLabel.preferredSize.height,
        )
      }
      else {
        // The width is set first so that preferredSize.height below is measured for text wrapped
        // beside the icon.
        textLabel.size = Dimension(firstRowLabelWidth, textLabel.height)
        textLabel.setBounds(
          iconLabel.bounds.right + hGapSize, insets.top, firstRowLabelWidth, textLabel.preferredSize.height
        )
        if (dismissButton.isVisible) {
          dismissButton.setBounds(
            parent.width - insets.right - dismissWidth, insets.top, dismissWidth,dismissButton.preferredHeight()
          )
        }
        // Actions are placed only when no title is shown, under the text and aligned with it.
        if (actionPanel != null) {
          val secondRowHeightY =
            maxOf(iconLabel.bounds.bottom, dismissButton.ifIsVisible { dismissButton.bounds.bottom }, textLabel.bounds.bottom) +
            JBUIScale.scale(vGapSize)

          actionPanel?.setBounds(
            iconLabel.bounds.right + hGapSize,
            secondRowHeightY,
            firstRowLabelWidth,
            actionPanel?.preferredHeight() ?: 0 )
        }
      }
    }
  }


  companion object {
    /**
     * Create a banner which shows some information.
     *
     * @param onDismiss The optional on dismiss action, if not null, the dismiss `x` button will be shown.
     * @param fullWidth If true, the banner is drawn with top and bottom stroke lines instead of a rounded border.
     */
    fun createInfoVariant(
      disposable: Disposable,
      @Nls @RichText.Html text: String,
      @Nls title: String? = null,
      icon: Icon = SmlIcons.ErrorOutline as ScalableIcon,
      tintIcon: Boolean = false,
      onDismiss: (BannerPanel.() -> Unit)? = null,
      fullWidth: Boolean = false,
      actions: List<AnAction> = listOf(),
    ): BannerPanel {
      val foreground = StudioBotUi.Colors.BannerPanel.Info.foreground
      val background = StudioBotUi.Colors.BannerPanel.Info.background
      val border = StudioBotUi.Colors.BannerPanel.Info.border
      val cornerRadius = StudioBotUi.Metrics.BannerPanel.Info.cornerRadius
      return BannerPanel(disposable, icon, foreground, background, border, cornerRadius, tintIcon, text, title = title, onDismiss = onDismiss,
                         actions = actions,
                         fullWidth = fullWidth)
    }

    /**
     * Create a banner which shows some notice.
     *
     * @param onDismiss The optional on dismiss action, if not null, the dismiss `x` button will be shown.
     * @param fullWidth If true, the banner is drawn with top and bottom stroke lines instead of a rounded border.
     */
    fun createNoticeVariant(
      disposable: Disposable,
      @Nls @RichText.Html text: String,
      @Nls title: String? = null,
      icon: Icon = AllIcons.Actions.QuickfixOffBulb as ScalableIcon,
      tintIcon: Boolean = true,
      onDismiss: (BannerPanel.() -> Unit)? = null,
      fullWidth: Boolean = false,
      actions: List<AnAction> = listOf(),
    ): BannerPanel {
      val foreground = StudioBotUi.Colors.BannerPanel.Notice.foreground
      val background = StudioBotUi.Colors.BannerPanel.Notice.background
      val border = StudioBotUi.Colors.BannerPanel.Notice.border
      val cornerRadius = StudioBotUi.Metrics.BannerPanel.Notice.cornerRadius
      return BannerPanel(disposable, icon, foreground, background, border, cornerRadius, tintIcon, text, title = title, onDismiss = onDismiss,
                         actions = actions, fullWidth = fullWidth)
    }

    /**
     * Create a banner which shows an error.
     *
     * The banner will show the error text and an icon.
     *
     * @param onDismiss The optional on dismiss action, if not null, the dismiss `x` button will be shown.
     * @param fullWidth If true, the banner is drawn with top and bottom stroke lines instead of a rounded border.
     */
    fun createErrorVariant(
      disposable: Disposable,
      @Nls @RichText.Html text: String,
      icon: Icon = SmlIcons.Error,
      tintIcon: Boolean = false,
      onDismiss: (BannerPanel.() -> Unit)? = null,
      actions: List<AnAction> = listOf(),
      fullWidth: Boolean = false,
    ): BannerPanel {
      val foreground = StudioBotUi.Colors.BannerPanel.Error.foreground
      val background = StudioBotUi.Colors.BannerPanel.Error.background
      val border = StudioBotUi.Colors.BannerPanel.Error.border
      val cornerRadius = StudioBotUi.Metrics.BannerPanel.Error.cornerRadius
      // The error variant never shows a title.
      return BannerPanel(disposable, icon, foreground, background, border, cornerRadius, tintIcon, text, onDismiss = onDismiss,
                         actions = actions, fullWidth = fullWidth)
    }

    /**
     * Create a banner which shows a warning.
     *
     * The banner will show the warning text and a `warning` icon.
     *
     * @param onDismiss The optional on dismiss action, if not null, the dismiss `x` button will be shown.
     * @param fullWidth If true, the banner is drawn with top and bottom stroke lines instead of a rounded border.
     */
    fun createWarningVariant(
      disposable: Disposable,
      @Nls @RichText.Html text: String,
      icon: Icon = SmlIcons.Warning,
      tintIcon: Boolean = false,
      onDismiss: (BannerPanel.() -> Unit)? = null,
      actions: List<AnAction> = listOf(),
      fullWidth: Boolean = false,
    ): BannerPanel {
      val foreground = StudioBotUi.Colors.BannerPanel.Warning.foreground
      val background = StudioBotUi.Colors.BannerPanel.Warning.background
      val border = StudioBotUi.Colors.BannerPanel.Warning.border
      val cornerRadius = StudioBotUi.Metrics.BannerPanel.Warning.cornerRadius
      return BannerPanel(disposable, icon, foreground, background, border, cornerRadius, tintIcon, text, onDismiss = onDismiss,
                         actions = actions, fullWidth = fullWidth)
    }


  }
}
