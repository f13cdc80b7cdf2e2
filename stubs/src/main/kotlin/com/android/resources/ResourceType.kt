// Stand-in for the Android tools resource types (host, not served): the value types the plug-in meets in values files.
package com.android.resources

import org.w3c.dom.Element
import org.w3c.dom.Node

enum class ResourceType(private val typeName: String) {
  ARRAY("array"),
  ATTR("attr"),
  BOOL("bool"),
  COLOR("color"),
  DIMEN("dimen"),
  FRACTION("fraction"),
  ID("id"),
  INTEGER("integer"),
  PLURALS("plurals"),
  STRING("string"),
  STYLE("style"),
  STYLEABLE("styleable");

  fun getName(): String = typeName

  companion object {
    /** The type of a child element of `<resources>`: `<string>`, `<string-array>`, `<item type="id">`... */
    @JvmStatic
    fun fromXmlTag(node: Node): ResourceType? {
      val tag = node.localName ?: node.nodeName
      return when (tag) {
        "array", "string-array", "integer-array" -> ARRAY
        "declare-styleable" -> STYLEABLE
        "item" -> (node as? Element)?.getAttribute("type")?.let { type -> entries.firstOrNull { it.typeName == type } }
        else -> entries.firstOrNull { it.typeName == tag }
      }
    }
  }
}
