// Stand-in for the IntelliJ Platform's ApplicationInfo (cut down in the kotlin-compiler jar): keeps the jar's members and
// adds getInstance() and the version members this plug-in calls (in both the property and the getter form it uses).
package com.intellij.openapi.application

import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber

abstract class ApplicationInfo {
  abstract fun isEssentialPlugin(pluginId: PluginId): Boolean

  /**
   * The build of the running host: system property `idea.build.number`, else the installation's build, else a
   * development snapshot build. The jar's application info overrides it with the one it read.
   */
  open fun getBuild(): BuildNumber =
    System.getProperty("idea.build.number")?.let { BuildNumber.fromStringOrNull(it) }
      ?: runCatching { BuildNumber.currentVersion() }.getOrNull()
      ?: BuildNumber.fromString("999.SNAPSHOT")!!

  /** The host's product name (system property `idea.product.name`, else the build's product code). */
  open fun getVersionName(): String = System.getProperty("idea.product.name") ?: getBuild().productCode.ifEmpty { "IDE" }

  @get:JvmName("versionName")
  val versionName: String get() = getVersionName()

  /** Release year, from the build's baseline (for example 253 gives 2025). */
  open val majorVersion: String get() = (2000 + getBuild().baselineVersion / 10).toString()

  /** Release of the year, from the build's baseline (for example 253 gives 3). */
  open val minorVersion: String get() = (getBuild().baselineVersion % 10).toString()

  open val fullVersion: String get() = "$majorVersion.$minorVersion"

  open fun getStrictVersion(): String = "$majorVersion.$minorVersion.0.0"

  companion object {
    /** The registered application service, else the host's own application info. */
    @JvmStatic
    fun getInstance(): ApplicationInfo =
      ApplicationManager.getApplication()?.getService(ApplicationInfo::class.java) ?: ApplicationInfoEx.getInstanceEx()
  }
}
