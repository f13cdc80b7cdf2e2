// Stand-in for the IntelliJ Platform's ignore-file language and file type (host, not served): only the members this plug-in calls.
package com.intellij.openapi.vcs.changes.ignore.lang

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

/** The language of ignore files named `.[extension]`. */
open class IgnoreLanguage protected constructor(id: String, val extension: String) : Language(id) {
  open fun getFileType(): IgnoreFileType = IgnoreFileType(this)
  override fun getDisplayName() = "$id ($extension)"
}

open class IgnoreFileType(language: IgnoreLanguage) : LanguageFileType(language) {
  private val ignore get() = language as IgnoreLanguage
  override fun getName() = ignore.id
  override fun getDescription() = "${ignore.id} file"
  override fun getDefaultExtension() = ignore.extension
  override fun getIcon(): Icon? = null
}
