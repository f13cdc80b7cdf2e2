package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.jewel.ui.component.Text

/** An image that may still be loading: the attachment previews of the Compose timeline. */
sealed class LoadablePainter {
  object Loading : LoadablePainter()

  class Failed(val error: Throwable?) : LoadablePainter()

  /** The image [painter] with the [imageBytes] it was decoded from (sent to the model, persisted). */
  class Loaded(val painter: Painter, val imageBytes: ByteArray) : LoadablePainter()
}

/** Shown while the timeline loads. */
@Composable
fun LoadingIndicator(modifier: Modifier) {
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Loading…") }
}
