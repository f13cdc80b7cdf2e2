// Stand-in for the IntelliJ Platform's FileChooserDescriptor (host, not served): only the members this plug-in calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

open class FileChooserDescriptor(
  val isChooseFiles: Boolean,
  val isChooseFolders: Boolean,
  val isChooseJars: Boolean,
  val isChooseJarsAsFiles: Boolean,
  val isChooseJarContents: Boolean,
  val isChooseMultiple: Boolean,
) {
  var extensionFilterLabel: String? = null
    private set
  var extensions: List<String> = emptyList()
    private set

  fun withExtensionFilter(label: String, vararg extensions: String): FileChooserDescriptor = apply {
    extensionFilterLabel = label
    this.extensions = extensions.map { it.lowercase() }
  }

  /** Whether [file] may be chosen. */
  open fun isFileSelectable(file: VirtualFile?): Boolean = file != null &&
    (if (file.isDirectory) isChooseFolders else isChooseFiles && (extensions.isEmpty() || file.extension?.lowercase() in extensions))
}
