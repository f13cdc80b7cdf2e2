// Stand-in for Jewel's Stroke (not served): only where an outline is drawn relative to a shape's edge.
package org.jetbrains.jewel.foundation

object Stroke {
  enum class Alignment { Inside, Center, Outside }
}
