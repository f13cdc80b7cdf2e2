package com.android.studio.ml

import com.intellij.openapi.actionSystem.AnAction

/** An issue reported by a model provider. */
sealed class ModelIssue {
  /** Represents a clickable link with a display title and a target URL. */
  data class Link(val title: String, val url: String)

  /**
   * @param description a human readable message displayed about the issue.
   * @param link an optional link to display.
   * @param severity the severity of the error.
   */
  data class LicensingIssue(
    val description: String,
    val link: Link?,
    val severity: ModelError.Severity,
  ) : ModelIssue()

  /**
   * @property text the privacy notice text.
   * @property onDismiss the action to dismiss the notice.
   * @property actions the list of actions that can be performed on the notice.
   */
  data class PrivacyNotice(
    val text: String,
    val onDismiss: AnAction,
    val actions: List<AnAction>,
  ) : ModelIssue()
}
