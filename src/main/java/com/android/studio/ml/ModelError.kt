package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.RichText
import org.jetbrains.annotations.Nls

/** Represents errors related to interaction with the language model. */
sealed class ModelError {

  /** Localized title for this error. */
  @get:Nls(capitalization = Nls.Capitalization.Title) abstract val title: String

  /**
   * Localized message for this error that should guide the user to instruct what's wrong and how to
   * resolve it.
   */
  @get:Nls(capitalization = Nls.Capitalization.Sentence)
  @get:RichText.Markdown
  abstract val message: String

  /** Severity associated with this error. */
  abstract val severity: Severity
  /**
   * Empty unless overridden. Only Error and ReappearingError accept actions.
   */
  open val actions: List<String> = emptyList()
  /**
   * Only ReappearingError supplies help links. Every other type keeps this empty list.
   */
  open val helpLinks: List<HelpLink> = emptyList()

  /** Possible severity types for an error. */
  enum class Severity {
    Warning,
    Error,
  }

  /** Keys for extra data associated with each error type. */
  enum class ExtraDataKey {
    CauseMessage,
    NetworkStatusCode,
    ClientSideRateLimitCap,
    Severity,
    Title,
    Actions,
    ReappearDelayMinutes,
  }

  /**
   * Error type for anything unspecific. Used to catch unexpected errors going on beneath the
   * surface.
   */
  data class Generic(val causeMessage: String?) : ModelError() {
    override val severity: Severity = Severity.Error
    /**
     * A null cause is passed to the bundle as an empty string, so the title and message never
     * receive null.
     */
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.generic.title", causeMessage ?: "")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.generic.message", causeMessage ?: "")
  }

  /** Generic warning. */
  data class Warning(override val title: String, override val message: String) : ModelError() {
    override val severity: Severity = Severity.Warning
  }

  data class Error(
    override val title: String,
    override val message: String,
    override val actions: List<String> = emptyList(),
  ) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  data class HelpLink(val description: String, val url: String)

  /**
   * Defaults give no actions, no help links and a reappear delay of 0 minutes.
   */
  data class ReappearingError(
    override val title: String,
    override val message: String,
    override val actions: List<String> = emptyList(),
    val reappearDelayMinutes: Long = 0L,
    override val helpLinks: List<HelpLink> = emptyList(),
  ) : ModelError() {
    override val severity: Severity = Severity.Error
  }

  /**
   * Unspecific network error. Contains the status code that caused the error. The optional message
   * may point out extra observations.
   */
  data class Network(val statusCode: String, val statusMessage: String? = null) : ModelError() {
    override val severity: Severity = Severity.Error
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.generic.title")

    override val message: String
      get() {
        // The status message is only shown when it adds something beyond the status code.
        val humanReadableExplanation =
          statusMessage?.takeIf { it != statusCode }?.let { "\n\n`$it`" } ?: ""
        // Example: code "503" with message "503" adds nothing. Code "503" with message "Service
        // Unavailable" appends a blank line and then `Service Unavailable` as inline code.
        return SmlBundle.message(
          "sml.studiobot.timeline.error.network.generic.message",
          statusCode,
          humanReadableExplanation,
        )
      }
  }

  /** Backend error if the error code is `UNAUTHENTICATED`. */
  object Unauthenticated : ModelError() {
    override val severity: Severity = Severity.Error
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.unauthenticated.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.unauthenticated.message")
  }

  /**
   * Backend error if the network error code is `RESOURCE_EXHAUSTED`. It signals we surpassed a
   * rate-limit defined in the backend config.
   */
  object ServerSideRateLimit : ModelError() {
    override val severity: Severity = Severity.Error
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.resourceExhausted.message")
  }

  /**
   * Error used to signal that the user should be rate limited.
   *
   * @property cap the number of requests per time period that should be used to generate the rate
   *   limit explanation message.
   */
  data class ClientSideRateLimit(val cap: Int? = null, val customMessage: String? = null) :
    ModelError() {
    override val severity: Severity = Severity.Error
    /**
     * Evaluated once at construction rather than per access. A non-null customMessage always wins,
     * then the cap-based text, then the text for no cap. For example, cap = 20 with no custom
     * message yields the cap message formatted with 20.
     */
    override val message: String =
      customMessage
        ?: cap?.let {
          SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.message", cap)
        }
          ?: SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.noCapSpecified.message")

    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.clientSideRateLimit.title")
  }

  /**
   * The only type whose severity is chosen by the caller, so it may be a Warning or an Error. All
   * other types fix their severity.
   */
  data class SlashCommandError(override val message: String, override val severity: Severity) : ModelError() {
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.commands.title")
  }

  object Geolock : ModelError() {
    override val severity: Severity = Severity.Error
    override val title: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.permissionDenied.title")

    override val message: String
      get() = SmlBundle.message("sml.studiobot.timeline.error.network.permissionDenied.message")
  }
}
