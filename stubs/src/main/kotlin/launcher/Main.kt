// Stand-in for the IDE's main window (host, not served): one frame with an editor on a file, the plug-in's tool windows,
// its actions and groups in the menu bar and the editor's context menu, its status-bar widgets and a Settings dialog.
package launcher

import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.ToolWindowImpl
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: launcher.Main <project folder> [file to open]" }
    val project = Host.start(Path.of(args[0]))
    val file = args.getOrNull(1)?.let { VirtualFileManager.getInstance().getFileSystem("file").findFileByPath(Path.of(it).toAbsolutePath().toString()) }
    SwingUtilities.invokeLater { MainWindow(project, file).frame.isVisible = true }
  }
}

class MainWindow(val project: Project, file: VirtualFile?) {
  val frame = JFrame(project.name)
  private val editorArea = JPanel(BorderLayout())
  private val toolTabs = JTabbedPane()
  private var editor: Editor? = null
  private var editorFile: VirtualFile? = null
  private val statusBar = HostStatusBar(project)

  init {
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    // The IDE saves the changed documents and disposes the application as it exits: its services finish their work
    // (aggregated metrics are reported).
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) {
        saveAllDocuments()
        Disposer.dispose(ApplicationManager.getApplication())
      }
    })
    FileEditorManager.getInstance(project).hostListeners += { fileEditor, _ -> SwingUtilities.invokeLater { show(fileEditor) } }
    ShowSettingsUtil.settingsDialog = ShowSettingsUtil.SettingsDialog { p, select -> SettingsDialog(p, frame, select).isVisible = true }
    file?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    val manager = ToolWindowManagerEx.getInstanceEx(project)
    val showTab = { w: ToolWindowImpl, visible: Boolean ->
      SwingUtilities.invokeLater {
        val index = toolTabs.indexOfComponent(w.component)
        if (visible && index < 0) toolTabs.addTab(w.stripeTitle, w.icon, w.component)
        if (visible) toolTabs.selectedComponent = w.component else if (index >= 0) toolTabs.removeTabAt(index)
      }
    }
    for (window in manager.toolWindows) {
      toolTabs.addTab(window.stripeTitle, window.icon, window.component)
      window.visibilityListener = showTab
    }
    // The IDE's own tool windows (Run, Terminal) are registered when first used, and get their tab when shown.
    manager.hostListeners += { it.visibilityListener = showTab }
    val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorArea, toolTabs).apply { resizeWeight = 0.6 }
    frame.contentPane.add(split, BorderLayout.CENTER)
    frame.contentPane.add(statusBar.component, BorderLayout.SOUTH)
    frame.jMenuBar = menuBar()
    DataManager.registerDataProvider(frame.rootPane, DataProvider { dataId -> data(dataId) })
    WindowManagerEx.getInstanceEx().register(project, frame, statusBar)
    Host.widgetFactories.filter { it.isAvailable(project) }.forEach { statusBar.add(it.createWidget(project)) }
    Disposer.register(project, statusBar)
    frame.size = Dimension(1200, 800)
  }

  private fun data(dataId: String): Any? = when (dataId) {
    CommonDataKeys.PROJECT.name -> project
    CommonDataKeys.EDITOR.name -> editor
    CommonDataKeys.VIRTUAL_FILE.name -> editorFile
    CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> editorFile?.let { arrayOf(it) }
    else -> null
  }

  /** Shows [fileEditor] in the editor area; FileEditorManager calls this for every file it opens or selects. */
  private fun show(fileEditor: FileEditor) {
    editor = (fileEditor as? TextEditor)?.editor
    editorFile = fileEditor.file
    editorArea.removeAll()
    editorArea.add(JLabel(" " + fileEditor.file?.path), BorderLayout.NORTH)
    editorArea.add(FileEditorManagerEx.getInstanceEx(project).splitters, BorderLayout.CENTER)
    editor?.let { contextMenu(it.contentComponent) }
    // A Kotlin file with @Preview functions also shows their preview surface, with its own context menu.
    fileEditor.file?.let { HostPreviewSurface.create(project, it) }?.let { surface ->
      editorArea.add(surface, BorderLayout.EAST)
      surface.components.forEach { contextMenu(it as JComponent, HostPreviewSurface.POPUP_GROUP) }
    }
    editorArea.revalidate()
    editorArea.repaint()
  }

  private fun contextMenu(component: JComponent, groupId: String = "EditorPopupMenu") {
    val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup ?: return
    if (component.getClientProperty(group) != null) return
    component.putClientProperty(group, true)
    component.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) = show(e)
      override fun mouseReleased(e: MouseEvent) = show(e)
      private fun show(e: MouseEvent) {
        if (!e.isPopupTrigger) return
        val popup = JPopupMenu()
        fill(group, e.component) { popup.add(it) }
        popup.show(e.component, e.x, e.y)
      }
    })
  }

  private fun menuBar(): JMenuBar {
    val bar = JMenuBar()
    // Unlike the IDE's File menu, this one holds only Settings... and Exit; the plug-in's own
    // actions reach the bar only through the groups added after it.
    val fileMenu = JMenu("File")
    fileMenu.add(JMenuItem("Settings...").apply { addActionListener { SettingsDialog(project, frame).isVisible = true } })
    fileMenu.add(JMenuItem("Exit").apply { addActionListener { frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) } })
    bar.add(fileMenu)
    val manager = ActionManager.getInstance()
    for (id in Host.topGroups + Host.hostGroups.filter { it != "EditorPopupMenu" && it != HostPreviewSurface.POPUP_GROUP }) {
      val group = manager.getAction(id) as? ActionGroup ?: continue
      val menu = JMenu(group.templatePresentation.text ?: id)
      menu.addMenuListener(object : MenuListener {
        override fun menuSelected(e: MenuEvent) { menu.removeAll(); fill(group, frame.rootPane) { menu.add(it) } }
        override fun menuDeselected(e: MenuEvent) {}
        override fun menuCanceled(e: MenuEvent) {}
      })
      bar.add(menu)
    }
    return bar
  }

  companion object {
    /**
     * Adds [group]'s children as menu items after running each one's update, as the IDE does when a menu opens; a group is
     * asked for its children with an event and its data context, as dynamic groups need.
     */
    fun fill(group: ActionGroup, context: Component, add: (Component) -> Unit) {
      for (child in group.getChildren(event(group, context))) {
        if (child is Separator) { add(JPopupMenu.Separator()); continue }
        val event = event(child, context)
        child.update(event)
        if (!event.presentation.isVisible) continue
        if (child is ActionGroup) {
          // A popup group with no visible children shows disabled, as in the IDE.
          if (child.isPopup) add(JMenu(event.presentation.text ?: "").also { m -> fill(child, context) { m.add(it) }; m.isEnabled = m.itemCount > 0 })
          else fill(child, context, add)
          continue
        }
        val item = JMenuItem(event.presentation.text ?: child.toString(), event.presentation.icon)
        item.isEnabled = event.presentation.isEnabled
        item.addActionListener { perform(child, context) }
        add(item)
      }
    }

    private fun event(action: AnAction, context: Component): AnActionEvent {
      val dataContext = DataContext { id ->
        if (id == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) context else DataManager.getInstance().getDataContext(context).getData(id)
      }
      // Every event gets the place "MainMenu", even in the editor and preview context menus,
      // whereas the IDE gives a context menu its own place, such as "EditorPopup"; so an action
      // that checks its place sees the main menu here.
      return AnActionEvent(dataContext, action.templatePresentation.clone(), "MainMenu")
    }

    private fun perform(action: AnAction, context: Component) {
      val event = event(action, context)
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    }
  }
}

/** The status bar: one label per widget (icon or text, tooltip, click consumer) and the last notification. */
class HostStatusBar(override val project: Project) : StatusBar, com.intellij.openapi.Disposable {
  val component = JPanel(BorderLayout())
  private val widgets = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2))
  private val message = JLabel(" ")
  private val labels = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()

  init {
    component.border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
    component.add(message, BorderLayout.CENTER)
    component.add(widgets, BorderLayout.EAST)
    Notification.addListener { n -> SwingUtilities.invokeLater { message.text = n.toString() } }
  }

  fun add(widget: StatusBarWidget) {
    val label = JLabel()
    labels[widget.ID()] = widget to label
    label.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { widget.getPresentation()?.getClickConsumer()?.consume(e) }
    })
    widgets.add(label)
    widget.install(this)
    Disposer.register(this, widget)
    updateWidget(widget.ID())
  }

  override fun getWidget(id: String): StatusBarWidget? = labels[id]?.first

  override fun updateWidget(id: String) {
    val (widget, label) = labels[id] ?: return
    SwingUtilities.invokeLater {
      val presentation = widget.getPresentation()
      // Only icon and text presentations are shown here; a widget whose presentation is a
      // StatusBarWidget.MultipleTextValuesPresentation, which the IDE shows as its selected value,
      // gets an empty label.
      label.icon = (presentation as? StatusBarWidget.IconPresentation)?.getIcon()
      label.text = (presentation as? StatusBarWidget.TextPresentation)?.getText()
      label.toolTipText = presentation?.getTooltipText()
    }
  }

  override fun dispose() {}
}

/** The Settings dialog: the plug-in's configurables in a list, the selected one's page beside it, OK/Apply/Cancel. */
class SettingsDialog(project: Project?, owner: JFrame?, select: (Configurable) -> Boolean = { false }) : JDialog(owner, "Settings", true) {
  private val pages: List<Configurable> = Host.configurables.filter { project != null || !it.projectLevel }.mapNotNull { decl ->
    runCatching {
      val c = Class.forName(decl.className, true, Host::class.java.classLoader)
      val ctor = c.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Project::class.java }
        ?: c.getDeclaredConstructor()
      ctor.isAccessible = true
      val made = if (ctor.parameterCount == 1) ctor.newInstance(project) else ctor.newInstance()
      if (made is ConfigurableProvider) made.takeIf { it.canCreateConfigurable() }?.createConfigurable() else made as Configurable
    }.onFailure { it.printStackTrace() }.getOrNull()
  }
  private val components = LinkedHashMap<Configurable, JComponent?>()

  init {
    val list = JList(pages.map { it.getDisplayName() }.toTypedArray())
    val content = JPanel(BorderLayout())
    list.addListSelectionListener {
      val page = pages.getOrNull(list.selectedIndex) ?: return@addListSelectionListener
      content.removeAll()
      components.getOrPut(page) { page.createComponent().also { page.reset() } }?.let { content.add(JScrollPane(it)) }
      content.revalidate()
      content.repaint()
    }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    buttons.add(JButton("OK").apply { addActionListener { if (apply()) dispose() } })
    buttons.add(JButton("Apply").apply { addActionListener { apply() } })
    buttons.add(JButton("Cancel").apply { addActionListener { dispose() } })
    contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(list), content), BorderLayout.CENTER)
    contentPane.add(buttons, BorderLayout.SOUTH)
    if (pages.isNotEmpty()) list.selectedIndex = pages.indexOfFirst(select).coerceAtLeast(0)
    size = Dimension(900, 600)
    setLocationRelativeTo(owner)
  }

  override fun dispose() {
    components.keys.forEach { it.disposeUIResources() }
    super.dispose()
  }

  /** Stores every changed page; a page that refuses its values keeps the dialog open with the message shown. */
  private fun apply(): Boolean = try {
    components.keys.filter { it.isModified() }.forEach { it.apply() }
    true
  } catch (e: ConfigurationException) {
    JOptionPane.showMessageDialog(this, e.message, e.title ?: "Settings", JOptionPane.ERROR_MESSAGE)
    false
  }
}
