/*
 * Makes unique request ids from the plugin version and a random UUID.
 */
package com.google.tools.intellij.aiplugin

import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import java.util.UUID

object RequestId {
  fun create(): String {
    // Each call returns a new value, shaped as "aiplugin-", then the version, then a dash and the
    // UUID.
    return "aiplugin-${PluginInfoUtil.pluginVersion}-${UUID.randomUUID()}"
  }
}
