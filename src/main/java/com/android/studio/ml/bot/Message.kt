package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.Citation

/** A message of the Swing chat timeline: the user's question or the bot's answer, shown as [chunks]. */
sealed class Message {
  abstract val id: Long
  abstract val chunks: List<MessageChunk>
  abstract val avatarType: AvatarType

  data class UserQuestion(
    override val chunks: List<MessageChunk>,
    override val id: Long,
    override val avatarType: AvatarType,
    val attachments: List<Attachment>,
  ) : Message()

  data class BotResponse(
    override val chunks: List<MessageChunk>,
    override val avatarType: AvatarType,
    override val id: Long,
    val verifiedChunks: List<MessageChunk> = emptyList(),
    val citations: LinkedHashSet<Citation> = LinkedHashSet(),
  ) : Message()
}
