/*
 * Maps the plugin's enums onto the AIDA proto enums one case at a time. Each when is used as an
 * expression and so must be exhaustive, which means a new ActionType or IssueType case does not
 * compile until it is mapped here.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.metrics.ActionType
import com.google.labs.aida.proto.DoConversationClientEvent
import com.google.labs.aida.proto.EditType

/** The AIDA edit type reported as the last user action of a completion request. */
fun ActionType.toEditType(): EditType =
  when (this) {
    // An unknown action maps to the proto's unspecified value rather than to a concrete edit kind.
    ActionType.UNKNOWN_ACTION -> EditType.EDIT_TYPE_UNSPECIFIED
    ActionType.TYPING -> EditType.TYPING
    ActionType.DELETING -> EditType.DELETING
    ActionType.PASTING -> EditType.PASTING
  }

fun ChatBotEvent.IssueType.toAidaProto(): DoConversationClientEvent.UserFeedback.UserInput.IssueType =
  when (this) {
    ChatBotEvent.IssueType.TOXIC -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.TOXIC
    ChatBotEvent.IssueType.IRRELEVANT -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.IRRELEVANT
    ChatBotEvent.IssueType.TOO_VERBOSE -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.TOO_VERBOSE
    ChatBotEvent.IssueType.WRONG_ANSWER -> DoConversationClientEvent.UserFeedback.UserInput.IssueType.WRONG_ANSWER
  }
