package com.google.tools.intellij.aiplugin.onboarding

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service

/**
 * The Action to retry user tier fetching in case it fails. Clicking the retry button triggers this
 * action.
 */
class RefreshUserTierAction :
  AnAction(SmlIjBundle.message("aiplugin.freetier.error.loadCodeAssist.retry.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    // A missing tracker service throws with its class loader, so the tier refresh below never runs
    // in that case.
    // The retry is recorded before the refresh starts. The refresh runs in the background, so this
    // action returns without waiting for it.
    service<UsageTrackerService>().trackOnboardingCallRetry()

    UserTierService.getInstance().refreshUserTiersInBackground()
  }
}
