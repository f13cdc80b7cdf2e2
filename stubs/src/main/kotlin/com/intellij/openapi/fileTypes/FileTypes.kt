// Stand-in for the IntelliJ Platform's FileTypes and FileTypeManager (host, not served): only the members this plug-in calls.
package com.intellij.openapi.fileTypes

object FileTypes {
  @JvmField val PLAIN_TEXT: LanguageFileType = PlainTextFileType.INSTANCE
  @JvmField val UNKNOWN: FileType = UnknownFileType.INSTANCE
}

/** Answers from the core's file type registry. */
class FileTypeManager private constructor() {
  fun getFileTypeByExtension(extension: String): FileType = FileTypeRegistry.getInstance().getFileTypeByExtension(extension)

  companion object {
    private val INSTANCE = FileTypeManager()
    @JvmStatic fun getInstance(): FileTypeManager = INSTANCE
  }
}
