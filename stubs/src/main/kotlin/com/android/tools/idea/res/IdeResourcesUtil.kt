// Stand-in for the Android plug-in's resource helpers (host, not served): only the members this plug-in calls.
package com.android.tools.idea.res

import com.android.resources.ResourceType

object IdeResourcesUtil {
  /** The usual values file for [type]: "strings.xml" for strings, "attrs.xml" for attributes and styleables... */
  @JvmStatic
  fun getDefaultResourceFileName(type: ResourceType): String? =
    when (type) {
      ResourceType.STYLEABLE -> "attrs.xml"
      ResourceType.PLURALS -> "plurals.xml"
      else -> type.getName() + "s.xml"
    }
}
