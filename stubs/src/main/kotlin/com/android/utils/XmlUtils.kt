// Stand-in for the Android tools XML utilities (host, not served): only the members this plug-in calls.
package com.android.utils

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

object XmlUtils {
  /** Parses [xml] into a DOM document, or returns null when it is not well-formed. */
  @JvmStatic
  fun parseDocumentSilently(xml: String, namespaceAware: Boolean): Document? =
    try {
      val factory = DocumentBuilderFactory.newInstance()
      factory.isNamespaceAware = namespaceAware
      val builder = factory.newDocumentBuilder()
      builder.setErrorHandler(object : ErrorHandler {
        override fun warning(e: SAXParseException) {}
        override fun error(e: SAXParseException) = throw e
        override fun fatalError(e: SAXParseException) = throw e
      })
      builder.parse(InputSource(StringReader(xml)))
    }
    catch (e: Exception) {
      null
    }
}
