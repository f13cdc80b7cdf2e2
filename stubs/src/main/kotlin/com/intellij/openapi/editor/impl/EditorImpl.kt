// Stand-in for the IntelliJ Platform's EditorImpl (host, not served): a JTextArea kept in step with a real Document both ways.
package com.intellij.openapi.editor.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.MarkupModelImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent as SwingDocumentEvent
import javax.swing.event.DocumentListener as SwingDocumentListener

class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override val editorKind: EditorKind,
  override val isViewer: Boolean,
  file: VirtualFile?,
) : UserDataHolderBase(), EditorEx {
  private val file: VirtualFile? = file ?: ApplicationManager.getApplication()?.let { FileDocumentManager.getInstance().getFile(document) }
  /** Disposed when the editor is released. */
  val disposable: Disposable = Disposer.newDisposable("EditorImpl")
  private val textArea = JTextArea(document.text)
  // Laid out and painted when added to a panel that is already shown (a settings page swapping its editor).
  private val scrollPane = object : JScrollPane(textArea) {
    override fun addNotify() { super.addNotify(); (parent as? JComponent)?.revalidate(); repaint() }
    // Room for the horizontal scroll bar while it shows, as the IDE's editor keeps, so a single line is not hidden under it.
    override fun getPreferredSize(): Dimension =
      super.getPreferredSize().apply { if (horizontalScrollBar.isVisible && !isPreferredSizeSet) height += horizontalScrollBar.preferredSize.height }
    override fun doLayout() {
      val shown = horizontalScrollBar.isVisible
      super.doLayout()
      if (shown != horizontalScrollBar.isVisible) SwingUtilities.invokeLater { (parent as? JComponent)?.revalidate() }
    }
  }
  /**
   * Undo history is the text area's own Swing UndoManager, not the platform's command-based undo,
   * and Document edits made elsewhere are mirrored into the text area and recorded here too, so
   * undo() can revert them as well.
   */
  private val undoManager = javax.swing.undo.UndoManager()
  private val caretListeners = CopyOnWriteArrayList<CaretListener>()
  private val focusListeners = CopyOnWriteArrayList<FocusChangeListener>()
  private var syncing = false
  @Volatile private var released = false
  private var lastPosition = LogicalPosition(0, 0)
  override var highlighter: EditorHighlighter? = null
    private set

  // Typed as the platform's getter is (no nullability), so callers may test it and use it.
  override val virtualFile get() = Optional.ofNullable(file).orElse(null)
  override val component: JComponent get() = scrollPane
  override val contentComponent: JComponent get() = textArea
  override val markupModel: MarkupModelImpl = MarkupModelImpl(document).also { m -> m.changeListeners += Runnable { textArea.repaint(); gutter.revalidate(); gutter.repaint() } }

  /** The gutter: the icons of the line highlighters beside their lines, with their tooltips; a click performs the icon's action. */
  private val gutter = object : JComponent() {
    init {
      toolTipText = ""
      addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          val action = iconAt(e.y)?.clickAction ?: return
          val context = DataManager.getInstance().getDataContext(e.component)
          AnAction.performWithUpdate(action, "ICON_NAVIGATION", DataContext { id ->
            when (id) {
              CommonDataKeys.EDITOR.name -> this@EditorImpl
              CommonDataKeys.PROJECT.name -> project
              else -> context.getData(id)
            }
          })
        }
      })
    }

    private fun icons(): List<Pair<Int, GutterIconRenderer>> = markupModel.allHighlighters.mapNotNull { h ->
      h.gutterIconRenderer?.let { r -> textArea.modelToView2D(h.startOffset)?.bounds?.let { it.y to r } }
    }

    fun iconAt(y: Int): GutterIconRenderer? = icons().firstOrNull { (top, r) -> y in top until top + r.icon.iconHeight }?.second

    // As wide as its widest icon (a worded one is wider than the usual 16 pixels).
    override fun getPreferredSize() =
      Dimension(maxOf(GUTTER_WIDTH, icons().maxOfOrNull { it.second.icon.iconWidth + 4 } ?: 0), textArea.preferredSize.height)

    override fun getToolTipText(e: MouseEvent): String? = iconAt(e.y)?.tooltipText

    override fun paintComponent(g: Graphics) = icons().forEach { (y, r) -> r.icon.paintIcon(this, g, (width - r.icon.iconWidth) / 2, y) }
  }

  /**
   * Only additionalColumnsCount changes the view, by resetting the text area's column count, and
   * nothing here reads the other flags, so no line numbers, indent guides, folding outline or
   * caret row are drawn as the platform editor would draw them.
   */
  override val settings: EditorSettings = object : EditorSettings {
    override var isVirtualSpace = false
    override var isLineMarkerAreaShown = true
    override var isIndentGuidesShown = true
    override var isLineNumbersShown = true
    override var isFoldingOutlineShown = true
    override var isCaretRowShown = true
    override var additionalColumnsCount = 0
      set(value) { field = value; textArea.columns = 0; textArea.revalidate() }
    override var additionalLinesCount = 0
  }

  private val caret = object : Caret {
    override val editor: Editor get() = this@EditorImpl
    override val offset: Int get() = textArea.caretPosition
    override val logicalPosition: LogicalPosition get() = offsetToLogicalPosition(offset)
    override fun moveToOffset(offset: Int) { textArea.caretPosition = offset.coerceIn(0, textArea.document.length) }
  }

  override val caretModel: CaretModel = object : CaretModel {
    override val currentCaret: Caret get() = caret
    override fun addCaretListener(listener: CaretListener) { caretListeners += listener }
    override fun removeCaretListener(listener: CaretListener) { caretListeners -= listener }
  }

  override val selectionModel: SelectionModel = object : SelectionModel {
    override val editor: Editor get() = this@EditorImpl
    override val selectionStart: Int get() = textArea.selectionStart
    override val selectionEnd: Int get() = textArea.selectionEnd
    override val selectedText: String? get() = textArea.selectedText
    override fun setSelection(startOffset: Int, endOffset: Int) { textArea.select(startOffset, endOffset) }
    override fun removeSelection() { textArea.select(textArea.caretPosition, textArea.caretPosition) }
  }

  private val documentListener = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      if (syncing || released) return
      sync {
        val swingDoc = textArea.document
        if (event.oldLength > 0) swingDoc.remove(event.offset, event.oldLength)
        if (event.newLength > 0) swingDoc.insertString(event.offset, event.newFragment.toString(), null)
      }
    }
  }

  init {
    // The Swing monospaced family at the text area's default size, not the editor font of the
    // colour scheme that the platform's editor uses.
    textArea.font = Font(Font.MONOSPACED, Font.PLAIN, textArea.font.size)
    textArea.isEditable = !isViewer && document.isWritable
    textArea.transferHandler = EditorTransferHandler(this, textArea.transferHandler)
    textArea.caretPosition = 0
    scrollPane.setRowHeaderView(gutter)
    document.addDocumentListener(documentListener)
    textArea.document.addUndoableEditListener(undoManager)
    textArea.document.addDocumentListener(object : SwingDocumentListener {
      override fun insertUpdate(e: SwingDocumentEvent) = toDocument(e.offset, e.offset, textArea.document.getText(e.offset, e.length))
      override fun removeUpdate(e: SwingDocumentEvent) = toDocument(e.offset, e.offset + e.length, "")
      override fun changedUpdate(e: SwingDocumentEvent) {}
    })
    // Runs on each Swing caret update, which includes a change of the selection mark alone, so
    // oldPosition can equal newPosition, whereas the platform reports only actual caret moves.
    textArea.addCaretListener {
      val newPosition = caret.logicalPosition
      val event = CaretEvent(caret, lastPosition, newPosition)
      lastPosition = newPosition
      caretListeners.forEach { it.caretPositionChanged(event) }
    }
    textArea.addFocusListener(object : FocusAdapter() {
      override fun focusGained(e: FocusEvent) = focusListeners.forEach { it.focusGained(this@EditorImpl) }
      override fun focusLost(e: FocusEvent) = focusListeners.forEach { it.focusLost(this@EditorImpl) }
    })
  }

  private inline fun sync(block: () -> Unit) {
    syncing = true
    try { block() } finally { syncing = false }
  }

  /** A user edit in the text area goes into the Document, in a write command when there is an application. */
  private fun toDocument(start: Int, end: Int, text: String) {
    if (syncing) return
    sync {
      val app = ApplicationManager.getApplication()
      if (app == null) document.replaceString(start, end, text)
      else WriteCommandAction.runWriteCommandAction(project) { document.replaceString(start, end, text) }
    }
  }

  /**
   * The highlighter is only stored and the text area paints no syntax colours, unlike the
   * platform's editor, which colours its text with its highlighter.
   */
  override fun setHighlighter(highlighter: EditorHighlighter) { this.highlighter = highlighter }

  override fun addFocusListener(listener: FocusChangeListener) { focusListeners += listener }

  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val o = offset.coerceIn(0, document.textLength)
    val line = if (document.lineCount == 0) 0 else document.getLineNumber(o)
    return LogicalPosition(line, if (document.lineCount == 0) o else o - document.getLineStartOffset(line))
  }

  override fun logicalPositionToOffset(pos: LogicalPosition): Int {
    if (document.lineCount == 0) return 0
    val line = pos.line.coerceIn(0, document.lineCount - 1)
    return minOf(document.getLineStartOffset(line) + maxOf(pos.column, 0), document.getLineEndOffset(line))
  }

  fun canUndo() = undoManager.canUndo()
  fun canRedo() = undoManager.canRedo()
  /** Undoes the last edit of the text (the Document follows). */
  fun undo() { if (undoManager.canUndo()) undoManager.undo() }
  fun redo() { if (undoManager.canRedo()) undoManager.redo() }

  private companion object {
    const val GUTTER_WIDTH = 20
  }

  /** Called by EditorFactory.releaseEditor. */
  internal fun release() {
    released = true
    caretListeners.clear()
    focusListeners.clear()
    Disposer.dispose(disposable)
  }
}
