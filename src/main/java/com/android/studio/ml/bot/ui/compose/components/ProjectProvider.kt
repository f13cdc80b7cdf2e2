package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import com.intellij.openapi.project.Project
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Hands the project to composables as a stable value (a Project itself is not). */
@Immutable
class ProjectProvider private constructor(val project: Project) {
  companion object {
    fun wrap(project: Project) = ProjectProvider(project)
  }
}

/**
 * A CSS-style `linear-gradient([angleDeg]deg, colors at stops)`: 0° points up, 90° right. The
 * gradient line is [scale] times the box's, and moved by [offset] (in pixels) for animation.
 */
class CssGradientBrush(
  private val angleDeg: Double,
  private val colors: List<Color>,
  private val stops: List<Float>,
  private val scale: Float = 1f,
  private val offset: Offset = Offset.Zero,
) : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val rad = Math.toRadians(angleDeg)
    val dx = sin(rad).toFloat()
    val dy = -cos(rad).toFloat()
    // CSS gradient length: the box's extent along the direction.
    val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f * scale
    val center = Offset(size.width / 2f, size.height / 2f) + offset
    return LinearGradientShader(
      from = center - Offset(dx * half, dy * half),
      to = center + Offset(dx * half, dy * half),
      colors = colors,
      colorStops = stops,
    )
  }

  override fun equals(other: Any?) =
    other is CssGradientBrush && other.angleDeg == angleDeg && other.colors == colors && other.stops == stops &&
      other.scale == scale && other.offset == offset

  override fun hashCode() = listOf(angleDeg, colors, stops, scale, offset).hashCode()
}
