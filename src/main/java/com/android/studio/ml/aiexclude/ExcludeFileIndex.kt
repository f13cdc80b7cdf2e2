package com.android.studio.ml.aiexclude

import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.SingleEntryFileBasedIndexExtension
import com.intellij.util.indexing.SingleEntryIndexer
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.IOUtil
import java.io.DataInput
import java.io.DataOutput

/**
 * Manages a persistent index of .aiexclude file contents within the project.
 */
class ExcludeFileIndex : SingleEntryFileBasedIndexExtension<List<String>>() {
  override fun getName(): ID<Int, List<String>> {
    return AI_EXCLUDE_INDEX_NAME
  }

  override fun getIndexer(): SingleEntryIndexer<List<String>> {
    return Indexer
  }

  override fun getValueExternalizer(): DataExternalizer<List<String>> {
    return ValueExternalizer
  }

  /**
   * Raising this version makes the platform rebuild stored entries; change it whenever parsing or
   * the stored layout changes.
   */
  override fun getVersion(): Int  = 1

  override fun getInputFilter(): FileBasedIndex.InputFilter {
    // An exact, case-sensitive name match, so only files named ".aiexclude" are indexed.
    return FileBasedIndex.InputFilter { vf -> vf.name == AI_EXCLUDE_FILE_NAME }
  }

  /**
   * An indexer that processes the content of a file to extract exclusion rules.
   * It uses a specific parser for AiExclude files to transform the text content
   * into a list of path patterns.
   */
  private object Indexer : SingleEntryIndexer<List<String>>(false) {
    override fun computeValue(inputData: FileContent): List<String> {
      val content = inputData.contentAsText.toString()
      return ExcludeFileParser.parseExcludeRules(content)
    }
  }

  /**
   * Specifies how the list of file patterns is serialized to and
   * reconstructed from disk.
   */
  private object ValueExternalizer : DataExternalizer<List<String>> {
    /**
     * Layout is the entry count, then each pattern as UTF; read must consume them in the same
     * order.
     */
    override fun save(output: DataOutput, value: List<String>) {
      output.writeInt(value.size)
      for (line in value) {
        IOUtil.writeUTF(output, line)
      }
    }

    override fun read(input: DataInput): List<String> {
      // A stored count of zero yields an empty list.
      val size = input.readInt()
      return buildList {
        for (i in 0 until size) {
          add(IOUtil.readUTF(input))
        }
      }
    }
  }
}

/**
 * Name of the .aiexclude file.
 */
const val AI_EXCLUDE_FILE_NAME: String = ".aiexclude"

/**
 * The platform keys the persistent index by this string, so renaming it makes a separate index.
 */
val AI_EXCLUDE_INDEX_NAME: ID<Int, List<String>> = ID.create("com.android.studio.ml.aiexclude.AiExcludeIndex")
