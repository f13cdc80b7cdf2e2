package com.android.studio.ml.bot

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlMetadata
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The user's rating of one answer ([metadata] identifies it); each change is reported. */
class MessageFeedbackModel private constructor(val metadata: SmlMetadata) {
  enum class Rating { Upvoted, Downvoted, NotSet }

  private val _rating = MutableStateFlow(Rating.NotSet)
  val rating: StateFlow<Rating> = _rating.asStateFlow()

  /** Sets the rating (the same rating again takes it back) and reports it with [issueType] and [comment]. */
  fun rate(rating: Rating, issueType: ChatBotEvent.IssueType? = null, comment: String? = null) {
    val newRating = if (rating == _rating.value && issueType == null && comment == null) Rating.NotSet else rating
    _rating.value = newRating
    val event = ChatBotEvent.UserFeedback(metadata, newRating, issueType, comment)
    MetricsReporter.getInstance().logChatBotEvent(event)
    ModelProvider.activeModelProvider().reportClientEvent(event)
  }

  companion object {
    fun createInstance(metadata: SmlMetadata) = MessageFeedbackModel(metadata)
  }
}
