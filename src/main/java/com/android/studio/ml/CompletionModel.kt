package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The model interface for code completion requests. */
interface CompletionModel {
  /** Completes the code around the caret described by [req]. */
  suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse

  /** Whether this model completes code written in [mimeType]. */
  fun isSupportedLanguage(mimeType: MimeType): Boolean

  /** The optional features this model supports; none by default. */
  fun flags(): CompletionFlags = object : CompletionFlags {}

  /** Whether the user may still ask for completions; always [QuotaStatus.OK] by default. */
  val quotaStatus: StateFlow<QuotaStatus>
    get() = MutableStateFlow(QuotaStatus.OK)

  sealed class QuotaStatus {
    object OK : QuotaStatus()

    /** The user's quota is used up; [message] is short, [detailedMessage] explains. */
    class QuotaLimitReached(val message: String, val detailedMessage: String) : QuotaStatus()
  }
}
