package com.android.studio.ml.bot.diff

import com.android.studio.ml.TransformResult
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Opens the review of a transform result; the transform actions take it as a parameter so that it can be replaced. */
open class BotDiffLauncher {
  @RequiresEdt
  open fun showTransformSession(project: Project, result: TransformResult) {
    BotDiffUtils.showTransformSession(project, result)
  }
}
