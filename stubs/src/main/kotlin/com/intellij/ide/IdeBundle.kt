// Stand-in for the IntelliJ Platform's IdeBundle (host, not served): the messages this plug-in asks for.
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  private val messages = mapOf(
    "action.create.template" to "Create Template",
    "action.remove.template" to "Remove Template",
    "action.copy.template" to "Copy Template",
    "label.name" to "Name:",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(messages[key] ?: throw java.util.MissingResourceException("No message $key", "IdeBundle", key), *params)
}
