// Stand-in for the IntelliJ Platform's DataManager (host, not served): only the members this plug-in and the launcher call.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.application.ApplicationManager
import java.awt.Component
import javax.swing.JComponent
import javax.swing.RootPaneContainer

/** Data contexts of components (and windows): each component's registered provider answers, then its parents'. */
open class DataManager {
  open fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }
      // A window answers through its root pane, where the launcher registers the frame's provider.
      .mapNotNull { ((it as? RootPaneContainer)?.rootPane ?: it as? JComponent)?.getClientProperty(PROVIDER_KEY) as? DataProvider }
      .firstNotNullOfOrNull { it.getData(dataId) }
  }

  companion object {
    private const val PROVIDER_KEY = "DataManager.dataProvider"
    private val fallback by lazy { DataManager() }

    @JvmStatic
    fun getInstance(): DataManager = ApplicationManager.getApplication()?.getService(DataManager::class.java) ?: fallback

    /** Makes [provider] answer for [component] and everything inside it (used by the launcher's window). */
    @JvmStatic
    fun registerDataProvider(component: JComponent, provider: DataProvider) = component.putClientProperty(PROVIDER_KEY, provider)
  }
}
