// Stand-in for Jewel's onHover modifier (not served): reports the pointer entering and leaving.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.onHover(onHover: (Boolean) -> Unit): Modifier = pointerInput(onHover) {
  awaitPointerEventScope {
    while (true) {
      when (awaitPointerEvent().type) {
        PointerEventType.Enter -> onHover(true)
        PointerEventType.Exit -> onHover(false)
      }
    }
  }
}
