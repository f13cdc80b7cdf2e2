/*
 * Models the messages of the Compose timeline and renders them. A ComposeMessage holds snapshot
 * lists and states, so appending chunks, citations or feedback to an existing message recomposes
 * its row without replacing the message in the list. MessagesTimeline lays out one keyed row per
 * message. Each row renders its chunks through ChunkView, which maps every chunk kind to markdown
 * blocks, text or an action row. Action rows report their actions when they enter composition and
 * again when they leave it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography

/** A message of the Compose timeline; [chunks] grow while the answer streams in. */
sealed class ComposeMessage(val id: Long) {
  /**
   * Declared as MutableList so that both subclasses can override it with a snapshot list that
   * composition observes.
   */
  abstract val chunks: MutableList<ComposeChunk>

  class UserQuestion(
    id: Long,
    chunks: List<ComposeChunk>,
    val avatar: ImageBitmap?,
    val imageAttachments: List<ImageAttachment>,
    val otherAttachments: List<Attachment>,
  ) : ComposeMessage(id) {
    // The given chunks are copied into a new snapshot list, so later changes to the passed list
    // are not seen here.
    override val chunks: SnapshotStateList<ComposeChunk> = mutableStateListOf<ComposeChunk>().apply { addAll(chunks) }
  }

  class BotResponse(id: Long) : ComposeMessage(id) {
    override val chunks: SnapshotStateList<ComposeChunk> = mutableStateListOf()
    /**
     * These chunks are rendered after the normal chunks, inside a separate block with its own
     * background.
     */
    val verifiedResponseChunks: SnapshotStateList<ComposeChunk> = mutableStateListOf()
    val citations: SnapshotStateList<Citation> = mutableStateListOf()
    val feedbackModel: MutableState<MessageFeedbackModel?> = mutableStateOf(null)
    /**
     * Starts as true, and the row shows an ellipsis until this is set to false.
     */
    val inProgress: MutableState<Boolean> = mutableStateOf(true)
  }
}

/** The conversation: one row per message, newest at the bottom. */
@Composable
internal fun MessagesTimeline(
  history: SnapshotStateList<ComposeMessage>,
  lazyScrollState: LazyListState,
  projectProvider: ProjectProvider,
  studioBotFlags: StudioBotFlags,
  visibilityState: MutableTransitionState<Boolean>,
  modifier: Modifier = Modifier,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit = {},
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit = {},
) {
  AnimatedVisibility(visibilityState, enter = fadeIn()) {
    LazyColumn(modifier.fillMaxWidth(), state = lazyScrollState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Keying by id keeps each row's composition state with its message when items are inserted
      // or removed. Ids must be unique within the list, or LazyColumn throws.
      items(history, key = { it.id }) { message -> MessageRow(message, projectProvider, onChunkActionsAdded, onChunkActionsDisposed) }
    }
  }
}

@Composable
private fun MessageRow(
  message: ComposeMessage,
  projectProvider: ProjectProvider,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit,
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit,
) {
  Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Only a user question can carry an avatar; without one, the row shows a text label instead.
    val avatar = (message as? ComposeMessage.UserQuestion)?.avatar
    if (avatar != null) Image(avatar, null, Modifier.size(24.dp))
    else Text(if (message is ComposeMessage.UserQuestion) "You" else "AI", style = bold())
    // SelectionContainer lets the user select text across all of the message's parts.
    SelectionContainer {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (message is ComposeMessage.UserQuestion) {
          // Only images that have finished loading are drawn; Loading or Failed attachments take
          // no space.
          message.imageAttachments.forEach { attachment ->
            (attachment.painter.value as? LoadablePainter.Loaded)?.let { Image(it.painter, null, Modifier.size(96.dp)) }
          }
          message.otherAttachments.forEach { Text(it.id) }
        }
        // Chunks are read from a snapshot list, so chunks that stream in later recompose this row.
        message.chunks.forEach { ChunkView(it, projectProvider, onChunkActionsAdded, onChunkActionsDisposed) }
        if (message is ComposeMessage.BotResponse) {
          if (message.verifiedResponseChunks.isNotEmpty()) {
            Column(Modifier.background(Color(0x2000A000)).padding(6.dp)) {
              message.verifiedResponseChunks.forEach { ChunkView(it, projectProvider, onChunkActionsAdded, onChunkActionsDisposed) }
            }
          }
          if (message.inProgress.value) Text("…")
          message.feedbackModel.value?.let { FeedbackRow(it) }
        }
      }
    }
  }
}

@Composable
private fun ChunkView(
  chunk: ComposeChunk,
  projectProvider: ProjectProvider,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit,
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit,
) {
  // The when has a branch for each chunk kind and no else. Code shows its block with its actions
  // below, while Actions shows only the buttons.
  when (chunk) {
    is ComposeChunk.Text -> Text(chunk.text)
    is ComposeChunk.Markdown -> chunk.markdownBlocks.forEach { BlockView(it) }
    is ComposeChunk.Error -> Column { Text(chunk.title, style = bold()); chunk.markdownBlocks.forEach { BlockView(it) } }
    is ComposeChunk.BlockedCode -> Text("The code was blocked.")
    is ComposeChunk.Citations -> Column { Text("Sources", style = bold()); chunk.citations.forEach { Text("• $it") } }
    is ComposeChunk.Code -> Column {
      BlockView(chunk.markdownBlock)
      ActionsRow(chunk.actions, projectProvider, onChunkActionsAdded, onChunkActionsDisposed)
    }
    is ComposeChunk.Actions -> ActionsRow(chunk.actions, projectProvider, onChunkActionsAdded, onChunkActionsDisposed)
  }
}

@Composable
private fun BlockView(block: MarkdownBlock) {
  // Renders a subset of markdown blocks, and lists and quotes recurse into their children.
  when (block) {
    is MarkdownBlock.CodeBlock ->
      Text(block.content, Modifier.fillMaxWidth().background(Color(0x14808080)).padding(6.dp), style = Typography.labelTextStyle().copy(fontFamily = FontFamily.Monospace))
    is MarkdownBlock.Heading -> Text(block.text, style = bold())
    is MarkdownBlock.Paragraph -> Text(block.text)
    is MarkdownBlock.ListBlock -> Column {
      block.items.forEachIndexed { index, item ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          // Ordered items are numbered from startFrom; for example, startFrom 3 gives 3., 4., 5.
          Text(if (block.ordered) "${block.startFrom + index}." else "•")
          Column { item.forEach { BlockView(it) } }
        }
      }
    }
    is MarkdownBlock.BlockQuote -> Column(Modifier.padding(start = 12.dp)) { block.children.forEach { BlockView(it) } }
  }
}

@Composable
private fun ActionsRow(
  actions: List<ChunkAction>,
  projectProvider: ProjectProvider,
  onChunkActionsAdded: (List<ChunkAction>) -> Unit,
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit,
) {
  // Returning before the effect means an empty list is never reported as added or disposed.
  if (actions.isEmpty()) return
  // The effect is keyed on the list, so a new list disposes the old registration through
  // onChunkActionsDisposed before the new one is added.
  DisposableEffect(actions) {
    onChunkActionsAdded(actions)
    onDispose { onChunkActionsDisposed(actions) }
  }
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    actions.forEach { action ->
      LinkText(action.templateText ?: action.toString()) {
        // Each click builds a fresh event with a cloned template presentation and a data context
        // that holds only the project.
        val event = AnActionEvent.createFromDataContext("StudioBotCompose", action.templatePresentation.clone(), SimpleDataContext.getProjectContext(projectProvider.project))
        action.actionPerformed(event)
      }
    }
  }
}

@Composable
private fun FeedbackRow(model: MessageFeedbackModel) {
  val rating = model.rating.value
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The filled triangle marks the current rating. Clicking calls rate with that rating even when
    // it is already set.
    LinkText(if (rating == MessageFeedbackModel.Rating.Upvoted) "▲ Helpful" else "△ Helpful") { model.rate(MessageFeedbackModel.Rating.Upvoted) }
    LinkText(if (rating == MessageFeedbackModel.Rating.Downvoted) "▼ Not helpful" else "▽ Not helpful") { model.rate(MessageFeedbackModel.Rating.Downvoted) }
  }
}

@Composable
internal fun LinkText(text: String, onClick: () -> Unit) {
  // Clickable, link-coloured text, used as the button style throughout the timeline.
  Text(text, Modifier.clickableText(onClick), color = Color(0xFF3574F0))
}

private fun Modifier.clickableText(onClick: () -> Unit) = clickable(onClick = onClick)

@Composable
private fun bold() = Typography.labelTextStyle().copy(fontWeight = FontWeight.Bold)
