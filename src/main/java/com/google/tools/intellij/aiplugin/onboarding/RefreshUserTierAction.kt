package com.google.tools.intellij.aiplugin.onboarding

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager

/**
 * The Action to retry user tier fetching in case it fails. Clicking the retry button triggers this
 * action.
 */
class RefreshUserTierAction :
  AnAction(SmlIjBundle.message("aiplugin.freetier.error.loadCodeAssist.retry.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val serviceClass = UsageTrackerService::class.java
    // A missing tracker service throws with its class loader and client id, so the tier refresh
    // below never runs in that case.
    val service = ApplicationManager.getApplication().getService(serviceClass)
      ?: throw RuntimeException(
        "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})"
      )
    // The retry is recorded before the refresh starts. The refresh runs in the background, so this
    // action returns without waiting for it.
    service.trackOnboardingCallRetry()

    UserTierService.getInstance().refreshUserTiersInBackground()
  }
}
