// Stand-in for the IntelliJ Platform's JBPopupFactory and popup chooser builder (host, not served): only the members
// this plug-in calls.
package com.intellij.openapi.ui.popup

import com.intellij.ui.components.JBList
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.speedSearch.SpeedSearchUtil
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.function.Consumer
import java.util.function.Function
import javax.swing.DefaultListModel
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel

abstract class JBPopupFactory {
  fun <T> createPopupChooserBuilder(items: List<T>): PopupChooserBuilder<T> = PopupChooserBuilder(items)

  companion object {
    private val factory: JBPopupFactory by lazy { PopupFactoryImpl() }
    @JvmStatic fun getInstance(): JBPopupFactory = factory
  }
}

/** Builds a list popup to choose one of [items]; typing filters the items by their names. */
class PopupChooserBuilder<T>(private val items: List<T>) {
  private var visibleRowCount = 15
  private var selectionMode = ListSelectionModel.SINGLE_SELECTION
  private var selectedValue: T? = null
  private var itemSelected: Consumer<in T?>? = null
  private var itemChosen: Consumer<in T>? = null
  private var renderer: ListCellRenderer<in T>? = null
  private val listeners = mutableListOf<JBPopupListener>()
  private var namer: Function<in T, String>? = null
  private var autoPackHeight = true
  private var title: String? = null

  fun setVisibleRowCount(count: Int) = apply { visibleRowCount = count }
  fun setSelectionMode(mode: Int) = apply { selectionMode = mode }
  /**
   * shouldScroll is ignored: createPopup always scrolls the list to the value, while the platform
   * scrolls only when shouldScroll is true.
   */
  fun setSelectedValue(value: T?, shouldScroll: Boolean) = apply { selectedValue = value }
  fun setItemSelectedCallback(callback: Consumer<in T?>) = apply { itemSelected = callback }
  fun setItemChosenCallback(callback: Consumer<in T>) = apply { itemChosen = callback }
  fun setRenderer(renderer: ListCellRenderer<in T>) = apply { this.renderer = renderer }
  fun addListener(listener: JBPopupListener) = apply { listeners += listener }
  fun setNamerForFiltering(namer: Function<in T, String>) = apply { this.namer = namer }
  fun setAutoPackHeightOnFiltering(autoPack: Boolean) = apply { autoPackHeight = autoPack }
  fun setTitle(title: String?) = apply { this.title = title }

  fun createPopup(): JBPopup {
    val popup = object : ListPopupImpl(null, title, items) {
      @Suppress("UNCHECKED_CAST")
      override fun getListElementRenderer(): ListCellRenderer<*> = renderer ?: super.getListElementRenderer()
      @Suppress("UNCHECKED_CAST")
      override fun onSelected(value: Any?) { itemSelected?.accept(value as T?) }
      @Suppress("UNCHECKED_CAST")
      override fun onChosen(value: Any?): Boolean { itemChosen?.accept(value as T); return true }
    }
    val list = popup.list
    list.selectionMode = selectionMode
    list.visibleRowCount = visibleRowCount
    selectedValue?.let { list.setSelectedValue(it, true) }
    namer?.let { installFilter(popup, list, it) }
    listeners.forEach(popup::addListener)
    return popup
  }

  @Suppress("UNCHECKED_CAST")
  private fun installFilter(popup: ListPopupImpl, list: JBList<Any?>, namer: Function<in T, String>) {
    var filter = ""
    fun refilter() {
      val model = list.model as DefaultListModel<Any?>
      model.clear()
      // Matching is a plain case-insensitive substring test on the namer's text, not the
      // platform's speed-search matcher.
      items.filter { namer.apply(it).contains(filter, ignoreCase = true) }.forEach(model::addElement)
      list.putClientProperty(SpeedSearchUtil.FILTER_PROPERTY, filter)
      if (model.size() > 0) list.selectedIndex = model.size() - 1
      if (autoPackHeight) popup.pack()
    }
    list.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        val c = e.keyChar
        when {
          c == '\b' && filter.isNotEmpty() -> filter = filter.dropLast(1)
          !c.isISOControl() -> filter += c
          else -> return
        }
        refilter()
        e.consume()
      }
    })
  }
}
