@file:JvmName("ExcludeFileIndexKt")

package com.android.studio.ml.aiexclude

import com.intellij.util.indexing.ID

/**
 * Name of the .aiexclude file.
 */
const val AI_EXCLUDE_FILE_NAME: String = ".aiexclude"

/**
 * The platform keys the persistent index by this string, so renaming it makes a separate index.
 */
val AI_EXCLUDE_INDEX_NAME: ID<Int, List<String>> = ID.create("com.android.studio.ml.aiexclude.AiExcludeIndex")
