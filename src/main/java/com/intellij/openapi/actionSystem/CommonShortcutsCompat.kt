/*
 * Forwards getInsert to CommonShortcuts, exposed as a JVM static method.
 */
package com.intellij.openapi.actionSystem

object CommonShortcutsCompat {
  @JvmStatic
  fun getInsert(): ShortcutSet {
    return CommonShortcuts.getInsert()
  }
}
