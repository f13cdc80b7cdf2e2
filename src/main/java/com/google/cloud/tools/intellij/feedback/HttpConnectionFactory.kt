package com.google.cloud.tools.intellij.feedback

import java.net.HttpURLConnection
import java.net.ProxySelector
import java.net.URI

/** Opens HTTP connections for crash reports. */
fun interface HttpConnectionFactory {
  fun openHttpConnection(url: String): HttpURLConnection
}

/** Opens connections through the proxy the JVM's proxy selector picks for the URL. */
class ProxyHttpConnectionFactory : HttpConnectionFactory {
  override fun openHttpConnection(url: String): HttpURLConnection {
    val uri = URI(url)
    val proxy = ProxySelector.getDefault()?.select(uri)?.firstOrNull()
    val u = uri.toURL()
    return (if (proxy != null) u.openConnection(proxy) else u.openConnection()) as HttpURLConnection
  }
}
