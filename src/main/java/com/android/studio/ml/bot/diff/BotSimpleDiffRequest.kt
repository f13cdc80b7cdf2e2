package com.android.studio.ml.bot.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.SimpleDiffRequest

/** The diff of one file of a transform result: [content1] is the file as it is, [content2] the proposed content. */
class BotSimpleDiffRequest(
  title: String,
  content1: DiffContent,
  content2: DiffContent,
  title1: String,
  title2: String,
) : SimpleDiffRequest(title, content1, content2, title1, title2)
