// Stand-in for the IntelliJ Platform's file-based indexes (host, not served): only the members this plug-in calls.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.DataExternalizer

abstract class FileBasedIndex {
  /** Which files an index reads. */
  fun interface InputFilter {
    fun acceptInput(file: VirtualFile): Boolean
  }
}

/** An index of one value per file, computed from the file's content by [getIndexer]. */
abstract class SingleEntryFileBasedIndexExtension<V> {
  abstract fun getName(): ID<Int, V>
  abstract fun getIndexer(): SingleEntryIndexer<V>
  abstract fun getValueExternalizer(): DataExternalizer<V>
  abstract fun getVersion(): Int
  abstract fun getInputFilter(): FileBasedIndex.InputFilter
  open fun dependsOnFileContent(): Boolean = true

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<SingleEntryFileBasedIndexExtension<*>>("com.intellij.fileBasedIndex")
  }
}

abstract class SingleEntryIndexer<V> protected constructor(private val acceptNullValues: Boolean) {
  protected abstract fun computeValue(inputData: FileContent): V?

  /** The file's entry: its single value, or none when the value is null and nulls are not kept. */
  fun map(inputData: FileContent): Map<Int, V?> {
    val value = computeValue(inputData)
    return if (value == null && !acceptNullValues) emptyMap() else mapOf(0 to value)
  }
}
