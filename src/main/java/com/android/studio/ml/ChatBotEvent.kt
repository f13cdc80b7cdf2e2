package com.android.studio.ml

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.commands.Command
import com.android.tools.idea.studiobot.MimeType
import kotlin.time.Duration

/**
 * Sealed, so every event type lives in this file and a when over ChatBotEvent can be exhaustive
 * without an else branch.
 */
sealed class ChatBotEvent {

  /**
   * The entry point that the user used to invoke the bot.
   */
  enum class EntryPoint {
    DOCUMENT, // Selecting code and invoking from the "lightbulb' menu.
    COMMENT, // Typing a double '?' in a comment.
    SIMPLIFY, // Invoking from the 'Simplify' tooltip.
    EXPLAIN, // Invoking from the 'Explain' tooltip.
    IDE_ERROR, // Invoking from an IDE UI error popup.
    SYNC, // Invoking from UI shown during sync error.
    BUILD, // Invoking from UI shown during build error.
    CRASHLYTICS, // Invoking using Crashlytics integration
    PLAY_VITALS, // Invoking using PlayVitals integration
    OTHER_EDITOR, // Selecting code and invoking using an other chat suggestion
    LOGCAT, // Invoking from UI shown in Logcat
    OTHER, // Other places not yet categorized.
  }

  /**
   * BotInvoked and SlashAction are the only events without SmlMetadata, so they cannot be linked
   * to a specific response.
   */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent()

  /**
   * The internal constructor lets only this module build the event, while other code can still
   * read its fields.
   */
  data class BotResponse internal constructor(
    val metadata: SmlMetadata,
    val latency: Duration,
    val retrievalLatency: Duration
  ) : ChatBotEvent()

  /**
   * Unlike BotResponse, this constructor is public, so code outside the module can report a failed
   * response.
   */
  data class BotResponseError(val metadata: SmlMetadata, val throwable: Throwable) :
    ChatBotEvent()

  /** Metric that is emitted as a result of parsing a model response. */
  data class ParseResult internal constructor(
    val metadata: SmlMetadata,
    val language: MimeType?,
    val success: Boolean,
    val hasErrors: Boolean,
    val didTimeout: Boolean
  ) : ChatBotEvent()

  enum class CodeDomain {
    COMPOSE // TODO: add more domains
  }

  enum class HallucinationType {
    BAD_API,        // Invalid API, constructor or method call
    COMPOSE_SEMANTICS, // Semantics issue in Compose code, aka. semantics could be pushed up
  }

  /** Metric that is emitted as a result of running the hallucination detector. */
  data class HallucinationDetectorResult internal constructor(
    val metadata: SmlMetadata,
    val hasHallucination: Boolean,
    val language: MimeType,
    val codeDomains: List<CodeDomain>,
    val hallucinationTypes: List<HallucinationType>,
    val didTimeout: Boolean
  ) : ChatBotEvent()

  /**
   * The type of action that the user could take in response to a chat answer.
   */
  enum class FollowUpAction {
    /**
     * Only the entries from BROWSE_TOPIC through EXPLORE_IN_PLAYGROUND, plus ADD_DEPENDENCY,
     * INSERT_RESOURCES, INSERT_NAME_SUGGESTIONS and MERGE_SUGGESTION, can come from
     * fromChunkAction.
     */
    ADD_DEPENDENCY, // Add a missing dependency
    BROWSE_TOPIC, // Trigger asking the next question.
    MOVE_TO_CARET, // Move generated code to the caret in the current active editor
    MOVE_TO_NEW_FILE, // Create and open a new file in the current active editor
    MERGE_MANIFEST, // Merge the generated code into the manifest
    EXPLORE_IN_PLAYGROUND, // Explore in a new scratchpad
    MERGE_SUGGESTION, // Unified diff for changes to current code
    INSERT_RESOURCES, // add string resources into strings.xml
    INSERT_NAME_SUGGESTIONS, // add name suggestions into a resource file
    COPY_BUTTON, // copy button that is shown for code blocks
    COPY_MANUAL; // manual copy action achieved by a selection

    companion object {
      /**
       * The when has no else branch, so adding a ChunkAction subtype stops this from compiling
       * until it is mapped here. COPY_BUTTON and COPY_MANUAL are never returned by this mapping,
       * because copying is not a ChunkAction.
       */
      fun fromChunkAction(chunkAction: ChunkAction) = when (chunkAction) {
        is ChunkAction.BrowseTopicAction -> BROWSE_TOPIC
        is ChunkAction.InsertAtCursor -> MOVE_TO_CARET
        is ChunkAction.InsertDependencies -> ADD_DEPENDENCY
        is ChunkAction.InsertIntoNewFile -> MOVE_TO_NEW_FILE
        is ChunkAction.InsertManifest -> MERGE_MANIFEST
        is ChunkAction.InsertNameSuggestions -> INSERT_NAME_SUGGESTIONS
        is ChunkAction.InsertResources -> INSERT_RESOURCES
        is ChunkAction.MergeSuggestion -> MERGE_SUGGESTION
        is ChunkAction.ScratchFile -> EXPLORE_IN_PLAYGROUND
      }
    }
  }

  /** Metric that is emitted as a result of invoking a follow up action. */
  data class ActionInvoked internal constructor(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType?
  ) : ChatBotEvent()

  /**
   * Represents a slash command invoked by the user.
   */
  data class SlashAction(val command: Command) : ChatBotEvent()

  /**
   * Represents the result of an action performed by the user.
   */
  data class ActionResult internal constructor(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType?,
    val success: Boolean
  ) : ChatBotEvent()

  /**
   * Represents the user's response to a dependency suggestion.
   */
  data class DependencySuggestion(val metadata: SmlMetadata, val accepted: Boolean) : ChatBotEvent()

  /**
   * Set of issues that a user could report.
   */
  enum class IssueType {
    /**
     * UserFeedback carries no issue type unless one of these is passed, since its issueType
     * defaults to null.
     */
    TOXIC,
    IRRELEVANT,
    TOO_VERBOSE,
    WRONG_ANSWER,
  }

  /**
   * Represents the feedback of the user on the response of the chat bot.
   */
  data class UserFeedback(
    val metadata: SmlMetadata,
    val feedbackState: MessageFeedbackModel.Rating,
    val issueType: IssueType? = null,
    val comment: String? = null
  ) : ChatBotEvent()
}
