package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.bot.diff.AcceptAllChangesAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Here to log accept all actions and metadata after action */
internal class MetricLoggingAcceptAllChangesAction(
  private val metricsLoggingCallBack: () -> Unit,
  disabledSupplier: () -> Boolean = { true },
) : AcceptAllChangesAction(disabledSupplier) {

  override fun actionPerformed(e: AnActionEvent) {
    // Changes are applied first, so metrics follow the accepted state; if super throws, nothing is
    // logged.
    super.actionPerformed(e)
    metricsLoggingCallBack()
  }
}
