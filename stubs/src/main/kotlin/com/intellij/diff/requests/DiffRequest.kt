// Stand-in for the IntelliJ Platform's diff requests (host, not served): only the members this plug-in calls.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffRequest : UserDataHolderBase() {
  abstract val title: String?
}

abstract class ContentDiffRequest : DiffRequest() {
  abstract val contents: List<DiffContent>
  abstract val contentTitles: List<String?>
}

open class SimpleDiffRequest(
  override val title: String?,
  content1: DiffContent,
  content2: DiffContent,
  title1: String?,
  title2: String?,
) : ContentDiffRequest() {
  override val contents: List<DiffContent> = listOf(content1, content2)
  override val contentTitles: List<String?> = listOf(title1, title2)
}
