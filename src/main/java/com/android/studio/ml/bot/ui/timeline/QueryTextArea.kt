/*
 * A chat-style query input panel: a word-wrapping text area inside a transparent, vertical-only
 * scroll pane, sized by a custom layout to between two and seven text rows. Key bindings make
 * Enter submit, Shift+Enter insert a line break, Tab and Shift+Tab move focus, and Up either move
 * the caret or, on an empty prompt, open a history popup. A document filter caps the length at
 * MAX_QUERY_LENGTH, and a listener reports every change through onTextChange. The history popup
 * previews the highlighted entry in a lighter color, writes the chosen one, and puts the earlier
 * text back when closed without a choice.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.util.horizontal
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.studio.ml.util.vertical
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.LightEditActionFactory
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.setEmptyState
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Container
import java.awt.Dimension
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.TransferHandler
import javax.swing.border.Border
import javax.swing.event.DocumentEvent
import javax.swing.text.AttributeSet
import javax.swing.text.BadLocationException
import javax.swing.text.DefaultCaret
import javax.swing.text.DefaultEditorKit
import javax.swing.text.DocumentFilter
import javax.swing.text.PlainDocument
import javax.swing.text.Position

/**
 * Upper bound on the document length; the filter trims anything past it after each insert or
 * replace.
 */
private const val MAX_QUERY_LENGTH = 22000

/**
 * historyProvider is called again each time a popup opens, so entries are read fresh. onSubmit
 * gets the current text on Enter and nothing here clears the area afterwards.
 */
class QueryTextArea(
  private val historyProvider: () -> List<InputHistoryEntry>,
  parentDisposable: Disposable,
  onTextChange: (String) -> Unit,
  onSubmit: (String) -> Unit,
) : BorderLayoutPanel() {

  /**
   * Shortcuts are set up before the custom document is installed; they read the text only when
   * fired, so the order does not matter for them.
   */
  private val textArea: JBTextArea =
    object : JBTextArea() {
      init {
        // The shortcuts are scoped to this text area, so they fire only while it has focus, and
        // most are removed with parentDisposable.
        setupKeyboardShortcuts()

        // Installing the custom document means the length filter and change listener also see
        // programmatic setText calls.
        setDocument(createDocument())
        isOpaque = false
        font = JBFont.label()
        setEmptyState(SmlBundle.message("sml.studiobot.timeline.query.emptyText"))
        lineWrap = true
        wrapStyleWord = true
      }

      private fun setupKeyboardShortcuts() {
        // Make TAB move the focus forward
        LightEditActionFactory.create { transferFocus() }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)),
            this,
            parentDisposable,
          )
        // Make SHIFT+TAB move the focus backward
        LightEditActionFactory.create { transferFocusBackward() }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)),
            this,
            parentDisposable,
          )

        // Make ENTER (no modifiers) send the message
        LightEditActionFactory.create { onSubmit(text) }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)),
            this,
            parentDisposable,
          )
        // Make SHIFT+ENTER add a new line
        LightEditActionFactory.create {
            // The event source is this text area, which is how InsertBreakAction finds the
            // component to put the newline into.
            DefaultEditorKit.InsertBreakAction().actionPerformed(ActionEvent(this, 0, "action"))
          }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)),
            this,
          )

        // UP opens the history popup on an empty prompt, otherwise moves the caret up
        LightEditActionFactory.create {
            // Here text is the area's own content, so the popup opens only when the prompt is
            // completely empty.
            if (text.isEmpty()) {
              this@QueryTextArea.maybeShowHistoryPopup()
            } else {
              // Binding UP overrides the default caret movement, so moveCursorUp has to reproduce
              // it by hand.
              this@QueryTextArea.moveCursorUp(this)
            }
          }
          .registerCustomShortcutSet(
            CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)),
            this,
            parentDisposable,
          )
      }

      private fun createDocument() =
        PlainDocument().apply {
          putProperty("trimTextOnPaste", true)
          documentFilter =
            object : DocumentFilter() {

              override fun insertString(
                fb: FilterBypass,
                offset: Int,
                string: String,
                attr: AttributeSet?,
              ) {
                // The edit goes through first and is trimmed afterwards, so an oversized paste is
                // cut down rather than rejected.
                super.insertString(fb, offset, string, attr)
                ensureDocumentLengthIsBelowMax(fb)
              }

              override fun replace(
                fb: FilterBypass,
                offset: Int,
                length: Int,
                text: String,
                attrs: AttributeSet?,
              ) {
                super.replace(fb, offset, length, text, attrs)
                ensureDocumentLengthIsBelowMax(fb)
              }

              // Beeps and cuts off the characters beyond the maximum prompt length
              private fun ensureDocumentLengthIsBelowMax(fb: FilterBypass) {
                // Example: a paste leaving 22005 characters gives 5 over the limit, and the last 5
                // characters of the document, from offset 22000, are removed.
                val charsOverLimitCount = fb.document.length - MAX_QUERY_LENGTH
                if (charsOverLimitCount > 0) {
                  Toolkit.getDefaultToolkit().beep()
                  // Removing through the bypass does not call back into this filter, so the trim
                  // cannot recurse.
                  fb.remove(fb.document.length - charsOverLimitCount, charsOverLimitCount)
                }
              }
            }
          addDocumentListener(
            object : DocumentAdapter() {
              override fun textChanged(e: DocumentEvent) {
                // The whole text is passed on each change, and the panel is revalidated because
                // its preferred height follows the number of lines.
                onTextChange(this@QueryTextArea.textArea.text)
                this@QueryTextArea.revalidateAndRepaint()
              }
            }
          )
        }

      // For an offset outside the document this returns the last line, or 0, instead of throwing
      // BadLocationException.
      override fun getLineOfOffset(offset: Int) =
        try {
          super.getLineOfOffset(offset)
        } catch (e: BadLocationException) {
          (lineCount - 1).coerceAtLeast(0)
        }
    }

  /**
   * Line wrapping is on, so horizontal scrolling is never needed; the vertical bar appears only
   * when the text exceeds the layout's seven-row cap.
   */
  private val scrollPane =
    object :
      JBScrollPane(
        textArea,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
      ) {
      // Empty border kept by the pane; outside calls to setBorder are ignored, so only this one is
      // ever applied.
      private val scrollBorder = JBUI.Borders.empty()

      init {
        viewport.border = null
        viewport.isOpaque = false
        isOpaque = false

        verticalScrollBar.isOpaque = false
        verticalScrollBar.putClientProperty(IGNORE_SCROLLBAR_IN_INSETS, true)
      }

      // Reapplied after the corners are set up so the empty border is in place from the start.
      override fun setupCorners() {
        super.setupCorners()
        // Using super.setBorder here since the `setBorder` override ignores all calls.
        super.setBorder(scrollBorder)
      }

      // A look-and-feel change runs updateUI, which can install a themed border; this puts the
      // empty one back.
      override fun updateUI() {
        super.updateUI()
        // Using super.setBorder here only as the `setBorder` override would do nothing.
        super.setBorder(scrollBorder)
      }

      override fun setBorder(border: Border?) {
        // The pane keeps its own empty border; borders set from outside are ignored.
      }
    }

  init {
    // TextAreaLayout replaces the BorderLayout and positions exactly one child, so the scroll pane
    // must stay the only component.
    setLayout(TextAreaLayout(textArea))
    addToBottom(scrollPane)

    textArea.registerPropertyChangeListeners()
  }

  /**
   * Setting text while the area is disabled is silently ignored; this also applies to history
   * previews and restores.
   */
  var text: String
    get() = textArea.text
    set(value) {
      if (textArea.isEnabled) {
        textArea.text = value
      }
    }

  /**
   * The safe call is needed because the superclass constructor calls updateUI before textArea has
   * been assigned.
   */
  override fun updateUI() {
    super.updateUI()
    isOpaque = false
    textArea?.font = JBFont.label()
  }

  private fun JComponent.registerPropertyChangeListeners() {
    // Any background or font change resets the area to the label font, so a font set from outside
    // does not stick.
    val listener = PropertyChangeListener { evt ->
      if (evt.propertyName == "background" || evt.propertyName == "font") {
        textArea.font = JBFont.label()
        repaint()
      }
    }
    this.addPropertyChangeListener("background", listener)
    this.addPropertyChangeListener("font", listener)
  }

  /**
   * moveCaretPosition moves the dot while keeping the mark where it was.
   */
  fun placeCursorAtEndOfText() {
    textArea.moveCaretPosition(text.length)
  }

  override fun requestFocus() {
    textArea.requestFocus()
  }

  /**
   * Turning off focusability too lets Tab skip the area while it is disabled.
   */
  internal fun setTextAreaEnabled(value: Boolean) {
    textArea.isEnabled = value
    textArea.isFocusable = value
  }

  /**
   * Used by the UP key, so nothing opens when there is no history; the public showHistoryPopup
   * opens even with an empty list.
   */
  private fun maybeShowHistoryPopup() {
    val historyEntries = historyProvider()
    if (historyEntries.isNotEmpty()) {
      showHistoryPopup(historyEntries)
    }
  }

  fun showHistoryPopup() {
    showHistoryPopup(historyProvider())
  }

  private fun showHistoryPopup(entries: List<InputHistoryEntry>) {
    var somethingWasChosen = false
    val previousText = text
    // Five rows are visible, the newest (last) entry is preselected, and typing filters entries by
    // their query without shrinking the popup height.
    val popup =
      JBPopupFactory.getInstance()
        .createPopupChooserBuilder(entries)
        .setVisibleRowCount(5)
        .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        .setSelectedValue(entries.lastOrNull(), true)
        .setItemSelectedCallback { if (it != null) previewQueryFromHistory(it.query) }
        .setItemChosenCallback { entry ->
          somethingWasChosen = true
          // Writes the chosen query with the normal color, ending any lighter preview.
          finishQueryPreview(entry.query)
          placeCursorAtEndOfText()
        }
        .setRenderer(
          object : ColoredListCellRenderer<InputHistoryEntry>() {

            init {
              setIpad(JBInsets.create(4, 8))
            }

            override fun customizeCellRenderer(
              list: JList<out InputHistoryEntry>,
              value: InputHistoryEntry,
              index: Int,
              selected: Boolean,
              focused: Boolean,
            ) {
              // Line breaks become a return symbol so multi-line queries fit on one row, then the
              // text is cut to 50 characters with an ellipsis.
              val queryWithVisibleNewlines = StringUtil.convertLineSeparators(value.query, "\u23ce")
              val ellipsizedQuery =
                StringUtil.first(queryWithVisibleNewlines, MAX_QUERY_PREVIEW_LENGTH, true)
              append(ellipsizedQuery)
              // Highlights the characters matching the popup's typed filter.
              SpeedSearchUtil.applySpeedSearchHighlighting(list, this, true, selected)
            }
          }
        )
        .addListener(
          object : JBPopupListener {

            override fun beforeShown(event: LightweightWindowEvent) {
              val popup = event.asPopup()

              // Anchor the popup just above the top inset of this panel
              val topMargin = this@QueryTextArea.insets.top
              // Example: with a top inset of 6 this is 6 pixels above the panel; shifting up by
              // the popup height then puts the popup's bottom edge at that point.
              val popupOffset = RelativePoint(this@QueryTextArea, Point(0, -topMargin))
              val location = Point(popupOffset.screenPoint)

              // Offsetting by the size of the popup from its bottom
              location.translate(0, -popup.size.height)
              popup.setLocation(location)
            }

            override fun onClosed(event: LightweightWindowEvent) {
              // Returns focus to the area, since the popup took it while open.
              textArea.requestFocusInWindow()

              // Restore the previous text later unless an entry was chosen
              ApplicationManager.getApplication().invokeLater {
                // Deferring the check lets the chosen-item callback, which may run after the
                // close, set the flag first; otherwise the preview is replaced by the text from
                // before the popup.
                if (!somethingWasChosen) {
                  finishQueryPreview(previousText)
                }
              }
            }
          }
        )
        .setNamerForFiltering { it.query }
        .setAutoPackHeightOnFiltering(false)
        .setTitle(SmlBundle.message("sml.studiobot.timeline.query.historyPopup.title"))
        .createPopup()

    popup.show(textArea)
  }

  private fun previewQueryFromHistory(text: String) {
    // Goes through the text setter, so it fires onTextChange and does nothing while the area is
    // disabled.
    this.text = text // That's the preview

    // Show the preview in a lighter color and select it
    textArea.foreground = JBUI.CurrentTheme.Label.foreground().brighter()
    // Selecting the preview means typing replaces it instead of appending to it.
    textArea.selectAll()
  }

  private fun finishQueryPreview(textToDisplay: String) {
    this.text = textToDisplay
    textArea.foreground = JBUI.CurrentTheme.Label.foreground()
  }

  /**
   * Reproduces one up-arrow step: the navigation filter, or the UI if there is none, gives the
   * position one visual line north. The caret must be a DefaultCaret or the cast fails.
   */
  private fun moveCursorUp(textArea: JBTextArea) {
    val bidiCaret = textArea.caret as DefaultCaret

    val bias = arrayOfNulls<Position.Bias>(1)
    val dot =
      textArea.navigationFilter?.getNextVisualPositionFrom(
        textArea,
        bidiCaret.dot,
        bidiCaret.dotBias,
        SwingConstants.NORTH,
        bias,
      ) ?: textArea.ui.getNextVisualPositionFrom(textArea, bidiCaret.dot, bidiCaret.dotBias, SwingConstants.NORTH, bias)
    // Saved before setDot, which clears it; restoring it keeps the column when moving up through
    // shorter lines.
    val magicPosition = bidiCaret.magicCaretPosition

    // Default to a forward bias when none was reported
    if (bias[0] == null) {
      bias[0] = Position.Bias.Forward
    }

    // We move up
    bidiCaret.setDot(dot, bias[0])

    // We need to restore the magic position so we can keep moving up a line after it
    bidiCaret.magicCaretPosition = magicPosition
  }

  /**
   * Inserts at the caret without replacing any selection, and still passes through the length
   * filter.
   */
  fun pasteString(pasteString: String) {
    textArea.insert(pasteString, textArea.caretPosition)
  }

  /**
   * Drag and paste handling goes to the inner text area, which is the component that actually
   * receives them.
   */
  override fun setTransferHandler(newHandler: TransferHandler?) {
    textArea.transferHandler = newHandler
  }

  private class TextAreaLayout(private val textArea: JBTextArea) : AbstractLayoutManager() {
    override fun preferredLayoutSize(parent: Container): Dimension =
      synchronized(parent.treeLock) {
        // Example: row height 16 gives a clamp range of 32 to 112; a text area 50 high with
        // vertical insets of 10 gives 60, which falls inside it.
        val prefHeight = textArea.preferredSize.height + parent.insets.vertical
        val prefHeightWithinRange =
          prefHeight.coerceIn(
            minimumLayoutSize(parent).height - parent.insets.vertical,
            maximumLayoutSize(parent).height - parent.insets.vertical,
          )
        // Width comes from the parent's current width, so the layout never asks for extra
        // horizontal room.
        Dimension(parent.width - parent.insets.horizontal, prefHeightWithinRange)
      }

    override fun minimumLayoutSize(parent: Container): Dimension {
      synchronized(parent.treeLock) {
        return Dimension(
          parent.width - parent.insets.horizontal,
          rowHeight(textArea) * 2 + parent.insets.vertical,
        )
      }
    }

    override fun maximumLayoutSize(parent: Container): Dimension {
      synchronized(parent.treeLock) {
        return Dimension(
          parent.width - parent.insets.horizontal,
          rowHeight(textArea) * 7 + parent.insets.vertical,
        )
      }
    }

    private fun rowHeight(textArea: JBTextArea): Int {
      val fontMetrics = textArea.getFontMetrics(textArea.font)
      // The font's line height is used as one row.
      return fontMetrics.height
    }

    override fun layoutContainer(parent: Container) {
      synchronized(parent.treeLock) {
        // The only child is placed inside the insets at full inner width and the clamped preferred
        // height; single() throws if there is not exactly one child.
        val preferredSize = preferredLayoutSize(parent)
        val insets = parent.insets
        parent.components
          .single()
          .setBounds(
            insets.left,
            insets.top,
            parent.width - insets.horizontal,
            preferredSize.height,
          )
      }
    }

  }

  companion object {
    /**
     * Characters of each query shown per row in the history popup.
     */
    private const val MAX_QUERY_PREVIEW_LENGTH = 50
  }
}
