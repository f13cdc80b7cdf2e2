// Stand-in for the IntelliJ Platform's ApplicationInfoEx (cut down in the kotlin-compiler jar): keeps the jar's members and
// adds getInstanceEx().
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber

abstract class ApplicationInfoEx : ApplicationInfo() {
  abstract fun getApiVersionAsNumber(): BuildNumber

  interface UpdateUrls

  /** The application info of the running build (no plug-in is essential to it). */
  private class Current : ApplicationInfoEx() {
    override fun isEssentialPlugin(pluginId: PluginId): Boolean = false
    override fun getApiVersionAsNumber(): BuildNumber = getBuild()
  }

  companion object {
    private val current by lazy { Current() }

    @JvmStatic
    fun getInstanceEx(): ApplicationInfoEx =
      ApplicationManager.getApplication()?.getService(ApplicationInfo::class.java) as? ApplicationInfoEx ?: current
  }
}
