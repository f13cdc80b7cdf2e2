/*
 * Holds the string names that the plugin's analytics code uses for tracked events and for the
 * metadata attached to them, plus one helper that counts lines in a suggestion. The object holds
 * only compile-time constants and a pure function, so it keeps no state and needs no setup or call
 * order. Event names are dot-separated paths, while most metadata keys are short snake_case
 * strings. Several constants are named as values for a key rather than keys, such as the
 * completion method names. Kotlin inlines const vals where they are used, so editing a string
 * changes what every caller reports once that caller is recompiled.
 */
package com.google.tools.intellij.aiplugin.analytics

/** A set of constants that contain tracking events used in AIPP. */
object AiPluginTracking {

  // Inline completion events.
  const val AI_COMPANION_INLINECOMPLETION_OFFERED =
    "cloudcode.aipp.inlinecompletion.offered"

  /**
   * Differs from the offered event only by the trailing .response segment, which keeps the two
   * names distinct in reports.
   */
  const val AI_COMPANION_INLINECOMPLETION_OFFERED_RESPONSE =
    "cloudcode.aipp.inlinecompletion.offered.response"

  const val AI_COMPANION_INLINECOMPLETION_ACCEPTED = "cloudcode.aipp.inlinecompletion.accepted"

  // Chat events.
  const val AI_COMPANION_CONVERSATION_OFFERED = "cloudcode.aipp.conversation.offered"
  const val AI_COMPANION_CONVERSATION_RESET = "cloudcode.aipp.conversation.reset"
  /**
   * Unlike the other chat events, this name sits under the cloudcode.duetAI prefix and uses
   * camelCase. A filter on cloudcode.aipp.conversation will not match it.
   */
  const val AI_COMPANION_GENERATE_CODE = "cloudcode.duetAI.generateCode"
  const val AI_COMPANION_CHAT_EXPLAIN = "cloudcode.aipp.conversation.explain"
  const val AI_COMPANION_CHAT_THUMB_UP = "cloudcode.aipp.conversation.thumbsup"
  const val AI_COMPANION_CHAT_THUMB_DOWN = "cloudcode.aipp.conversation.thumbsdown"
  const val AI_COMPANION_CHAT_GENERATE_TESTS = "cloudcode.aipp.conversation.generatetests"

  // License events.
  const val AI_COMPANION_LICENSE_ENFORCEMENT = "cloudcode.aipp.license.enforcement"

  // Onboarding events.
  const val AI_COMPANION_ONBOARDING_START = "cloudcode.gemini.onboarding.start"
  /**
   * These onboarding names sit under cloudcode.gemini.onboarding rather than cloudcode.aipp, and
   * their final segments are snake_case.
   */
  const val AI_COMPANION_ONBOARDING_LOGIN = "cloudcode.gemini.onboarding.login"
  const val AI_COMPANION_ONBOARDING_LOAD_CODE_ASSIST = "cloudcode.gemini.onboarding.load_code_assist"
  const val AI_COMPANION_ONBOARDING_ONBOARD_CALL = "cloudcode.gemini.onboarding.onboard_call"
  const val AI_COMPANION_ONBOARDING_ONBOARD_CALL_POLL = "cloudcode.gemini.onboarding.onboard_call_poll"
  const val AI_COMPANION_ONBOARDING_ONBOARD_CALL_RETRY = "cloudcode.gemini.onboarding.onboard_call_retry"
  const val AI_COMPANION_ONBOARDING_ONBOARD_CALL_COMPLETED = "cloudcode.gemini.onboarding.onboard_call_completed"

  const val AI_COMPANION_ONBOARDING_END = "cloudcode.gemini.onboarding.end"

  // Language server events.
  const val LS_INLINECOMPLETION = "cloudcode.aipp.languageserver.inlinecompletion"

  const val LS_CODEREPORTBASIC = "cloudcode.aipp.languageserver.codereportbasic"

  // HaTS survey events.
  const val HATS_SURVEY_START = "cloudcode.survey.start"
  const val HATS_SURVEY_END = "cloudcode.survey.end"
  const val HATS_SURVEY_NOTIFICATION = "cloudcode.survey.notification"
  /**
   * The filled-field events nest under hatsSurvey.ui with camelCase final segments, unlike the
   * three survey events above.
   */
  const val HATS_SURVEY_NPS_FILLED = "cloudcode.survey.hatsSurvey.ui.npsScoreFilled"
  const val HATS_SURVEY_SAT_FILLED = "cloudcode.survey.hatsSurvey.ui.satScoreFilled"
  const val HATS_SURVEY_IMPROVEMENT_TEXT_FILLED = "cloudcode.survey.hatsSurvey.ui.improvementTextFilled"
  const val HATS_SURVEY_SUCCESS_TEXT_FILLED = "cloudcode.survey.hatsSurvey.ui.successTextFilled"

  // AI Companion general metadata.

  const val METADATA_AI_COMPANION_LANGUAGE = "language"
  const val METADATA_AI_COMPANION_RESPONSE_LINES = "response_lines"
  const val METADATA_AI_COMPANION_RESPONSE_SIZE = "response_size"
  const val METADATA_AI_COMPANION_PARTIALLY_ACCEPTED_CHAR = "partial_accepted_characters"
  const val METADATA_AI_COMPANION_PARTIALLY_ACCEPTED_LINES = "partial_accepted_lines"
  const val METADATA_AI_COMPANION_IDE_SESSION_INDEX = "ide_session_index"
  const val METADATA_AI_COMPANION_COMPLETION_INDEX = "completion_index"
  const val METADATA_AI_COMPANION_RESPONSE_RECEIVED_INDEX = "response_received_index"
  const val METADATA_AI_COMPANION_COMPLETION_METHOD = "completion_method"
  /**
   * This and the next three strings are named as values for the completion_method key rather than
   * keys, and they are written in PascalCase.
   */
  const val METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_COMPLETE_CODE = "CompleteCode"
  const val METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_TRANSFORM_CODE = "TransformCode"
  const val METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_GENERATE_CODE = "GenerateCode"
  const val METADATA_AI_COMPANION_COMPLETION_METHOD_VALUE_AUTOMATIC_GENERATION = "AutomaticGeneration"
  const val METADATA_AI_COMPANION_COMPLETION_MODE = "completion_mode"
  const val METADATA_AI_COMPANION_LANGUAGE_CLIENT = "language_client"
  const val METADATA_AI_COMPANION_TYPEOVER = "typeover"

  /**
   * This value is snake_case, while the TransformCode method value above is PascalCase, so the two
   * strings are not interchangeable.
   */
  const val METADATA_AI_COMPANION_COMPLETION_MODE_TRANSFORM_CODE = "transform_code"

  const val METADATA_AI_COMPANION_CITATIONS_COUNT = "citation_count"
  const val METADATA_AI_COMPANION_PROMPT_CITATIONS_COUNT = "prompt_citation_count"

  const val METADATA_AI_COMPANION_INLINE_COMPLETION_OFFERED_EMPTY = "empty"
  const val METADATA_AI_COMPANION_FAILURE_REASON_CLIENT_CANCELLED = "client_cancelled"
  const val METADATA_AI_COMPANION_INLINE_COMPLETION_HAS_INTELLISENSE = "has_intellisense"
  const val METADATA_AI_COMPANION_INLINE_COMPLETION_SERVER_TIMING_T4T7 = "server_timing_t4t7"
  const val METADATA_AI_COMPANION_INLINE_COMPLETION_SERVER_TIMING_T3T11 = "server_timing_t3t11"
  const val METADATA_AI_COMPANION_INLINE_COMPLETION_SERVER_CONTEXT = "server_context"
  const val METADATA_RESULT_COUNT = "result_count"

  const val METADATA_AI_COMPANION_DETECTED_INTENT = "detected_intent"

  const val METADATA_AI_COMPANION_USE_CCPA = "config_use_cloudcode_api"

  const val METADATA_AI_COMPANION_COMMAND_SOURCE = "command_source"
  /**
   * Named as a value for the command_source key above, not a key of its own.
   */
  const val METADATA_AI_COMPANION_COMMAND_SOURCE_KEYBIND = "keybind"

  const val METADATA_DURATION_MS = "duration_ms"
  const val METADATA_FAILURE_REASON = "failure_reason"
  const val METADATA_FAILURE_REASON_UNKNOWN = "unknown_exception"
  const val METADATA_FROM_CACHE = "from_cache"
  const val METADATA_DURATION_SHOWN = "duration_shown_ms"
  const val METADATA_FULLY_MATCHES = "fully_matches"

  // CodeReport specific stats:
  const val METADATA_CODEREPORT_TOTAL_CHARS_ADDED = "total_chars_added"
  const val METADATA_CODEREPORT_AI_CHARS_ADDED_COMPLETION = "total_ai_chars_added_completion"
  const val METADATA_CODEREPORT_AI_CHARS_ADDED_GENERATION = "total_ai_chars_added_generation"
  const val METADATA_CODEREPORT_TRIGGER = "trigger"
  /**
   * Named alongside the trigger key above; its string describes an interval rather than a field
   * name.
   */
  const val METADATA_CODEREPORT_FIXED_INTERNAL_10M = "fixed_interval_10m0s"

  const val METADATA_SCORE = "score"

  // ChatMetadata specific stats:
  const val METADATA_RAG_STATUS = "rag_status"

  // AutomaticGeneration specific stats:
  const val METADATA_AUTOMATIC_GENERATION = "automatic_generation"

  // Trace ID stats:
  const val METADATA_TRACE_ID_SET = "trace_id_set"

  // Tier specific stats:
  const val METADATA_TIER_ID = "tier_id"

  // Notification messaging stats:
  const val METADATA_MESSAGE_DISPLAYED = "message_displayed"
  const val METADATA_MESSAGE_SEVERITY = "message_severity"
  const val METADATA_NO_MESSAGE_REASON = "no_message_reason"
  const val METADATA_LINK_INCLUDED = "link_included"

  // Accepted completion raw metadata.
  const val METADATA_SLASH_COMMAND = "slash_command"
  /**
   * Holds the same string as METADATA_AI_COMPANION_DETECTED_INTENT, so either constant writes to
   * the same metadata key.
   */
  const val METADATA_DETECTED_INTENT = "detected_intent"
  const val METADATA_INCLUDED_CODE = "included_code"

  const val METADATA_ONBOARD_SESSION_INDEX = "onboard_session_index"
  const val METADATA_WEBFLOW_DURATION_MS = "webflow_duration_ms"
  const val METADATA_TOTAL_DURATION_MS = "total_duration_ms"

  // V2 inline completion raw metadata, starts with v2_.
  const val METADATA_COMPLETION_INDEX_V2 = "v2_completion_index"
  /**
   * Like the key above it, each v2_ key repeats an unprefixed key from earlier in this object with
   * a v2_ prefix, such as v2_from_cache beside from_cache. This lets both forms appear in one
   * report without colliding.
   */
  const val METADATA_COMPLETION_METHOD_V2 = "v2_completion_method"
  const val METADATA_LANGUAGE_V2 = "v2_language"
  const val METADATA_FROM_CACHE_V2 = "v2_from_cache"
  const val METADATA_CONFIG_USE_CLOUDCODE_API_V2 = "v2_config_use_cloudcode_api"
  const val METADATA_RAG_STATUS_V2 = "v2_rag_status"
  const val METADATA_IDE_SESSION_INDEX_V2 = "v2_ide_session_index"
  const val METADATA_SERVER_TIMING_T4T7_V2 = "v2_server_timing_t4t7"
  const val METADATA_SERVER_CONTEXT_V2 = "v2_server_context"
  const val METADATA_CITATIONS_COUNT_V2 = "v2_citation_count"
  const val METADATA_PROMPT_CITATION_COUNT_V2 = "v2_prompt_citation_count"

  // HaTS metadata.
  const val METADATA_HATS_RESPONSE_TYPE = "response_type"
  const val METADATA_HATS_SESSION_INDEX = "hats_session_index"
  /**
   * These three upper-case values are named as options for the response_type key, unlike the
   * snake_case key names.
   */
  const val METADATA_HATS_RESPONSE_TYPE_TAKE_SURVEY = "TAKE_SURVEY"
  const val METADATA_HATS_RESPONSE_TYPE_DISMISS = "DISMISS"
  const val METADATA_HATS_RESPONSE_TYPE_DISMISS_FOREVER = "DISMISS_FOREVER"
  const val METADATA_SUCCESS_KEY = "success"
  const val METADATA_USER_ACTION = "action"
  /**
   * This and the next value are named as sources for the command_source key declared two lines
   * down.
   */
  const val METADATA_COMMAND_SOURCE_NOTIFICATION = "notification"
  const val METADATA_COMMAND_SOURCE_MENU = "command_palette"
  /**
   * Same string as METADATA_AI_COMPANION_COMMAND_SOURCE, so both constants write one key.
   */
  const val METADATA_COMMAND_SOURCE = "command_source"
  const val METADATA_HATS_FAILURE_NO_RESPONSE = "no_response"

  // Version update metadata constants.
  const val METADATA_VERSION_UPDATE_OLD_VERSION = "old.version"
  /**
   * The version keys and the event below use dotted names rather than snake_case and lack the
   * cloudcode prefix.
   */
  const val METADATA_VERSION_UPDATE_NEW_VERSION = "new.version"

  // Version update event.
  const val VERSION_UPDATE = "version.update"

  /** Count lines in a suggestion. */
  fun countLines(suggestion: String): Int {
    // Trimming first drops leading and trailing whitespace, including newlines, so only interior
    // line breaks are counted, and the +1 covers the last line. For "a\nb\n", the trim gives
    // "a\nb", which has one newline, so the result is 2. An empty or whitespace-only suggestion
    // still returns 1, and a "\r\n" break counts once, by its '\n'.
    return suggestion.trim().count { it == '\n' } + 1
  }
}
