// Stand-in for Jewel's Icon composable (not served): shows the key's image from the classpath. A bitmap is drawn as
// is; an SVG (here a plain placeholder) is drawn as one solid circle in the file's first fill colour at its size.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

@Composable
fun Icon(
  key: IntelliJIconKey,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  iconClass: Class<*> = key.iconClass,
  tint: Color = Color.Unspecified,
) {
  val path = key.path()
  val image = remember(path, iconClass) { loadIcon(path, iconClass) }
  val described = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
  when (image) {
    is LoadedIcon.Bitmap -> Image(
      image.bitmap, contentDescription, modifier, colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else null,
    )
    is LoadedIcon.Shape -> Box(
      described.size(image.width.dp, image.height.dp).background(if (tint.isSpecified) tint else image.color, CircleShape),
    )
  }
}

private sealed interface LoadedIcon {
  class Bitmap(val bitmap: ImageBitmap) : LoadedIcon
  class Shape(val color: Color, val width: Int, val height: Int) : LoadedIcon
}

private val fillPattern = Regex("""fill\s*[=:]\s*["']?\s*#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})\b""")

private fun loadIcon(path: String, iconClass: Class<*>): LoadedIcon {
  val bytes = iconClass.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
  if (bytes == null) {
    Logger.getInstance(IntelliJIconKey::class.java).warn("Icon not found on the classpath: $path")
    return LoadedIcon.Shape(Color.Transparent, 16, 16)
  }
  if (!path.endsWith(".svg", ignoreCase = true)) {
    return LoadedIcon.Bitmap(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap())
  }
  val svg = bytes.decodeToString()
  // Sizes come only from the svg tag's width and height attributes, and fall back to 16 when one
  // is missing (width="16.5" gives 16); Jewel draws the parsed SVG at its own size.
  fun size(name: String) = Regex("""<svg[^>]*\s$name="(\d+)""").find(svg)?.groupValues?.get(1)?.toIntOrNull() ?: 16
  val hex = fillPattern.find(svg)?.groupValues?.get(1)?.let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
  val color = hex?.let { Color(0xFF000000 or it.toLong(16)) } ?: Color.Gray
  return LoadedIcon.Shape(color, size("width"), size("height"))
}
