// Stand-in for the IntelliJ Platform's BrowserUtil (host, not served): only the members this plug-in calls.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.net.URI

/** Opens addresses in the system browser (or logs them where there is none). */
object BrowserUtil {
  private val LOG = Logger.getInstance(BrowserUtil::class.java)

  @JvmStatic
  fun browse(url: String) {
    LOG.info("Open in browser: $url")
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      runCatching { Desktop.getDesktop().browse(URI(url)) }.onFailure { LOG.warn("Cannot open $url", it) }
    }
  }

  @JvmStatic
  fun open(url: String) = browse(url)
}
