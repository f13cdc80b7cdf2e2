/*
 * Describes the client as IDE, plug-in and operating system, reading the plug-in version only
 * once.
 */
package com.google.tools.intellij.aiplugin.util

import com.google.api.services.cloudcode_pa.v1internal.model.ClientMetadata
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.util.SystemInfo

/** The plug-in's version and the client description sent with each back-end request. */
object PluginInfoUtil {
  val pluginVersion: String by lazy {
    // Falls back to the aiplugin.version system property, then to "dev", when the jar manifest
    // gives no implementation version.
    PluginInfoUtil::class.java.`package`?.implementationVersion ?: System.getProperty("aiplugin.version", "dev")
  }

  /**
   * IDE name and version become null when ApplicationInfo can't be read.
   */
  fun buildClientMetadata(): ClientMetadata =
    ClientMetadata()
      .setIdeType("JETBRAINS")
      .setIdeName(runCatching { ApplicationInfo.getInstance().versionName }.getOrNull())
      .setIdeVersion(runCatching { ApplicationInfo.getInstance().fullVersion }.getOrNull())
      .setPluginType("AIPLUGIN")
      .setPluginVersion(pluginVersion)
      .setPlatform(SystemInfo.OS_NAME + " " + SystemInfo.OS_ARCH)
}
