// Stand-in for the IntelliJ Platform's JBColor (host, not served): a colour with a light and a dark value, chosen by the
// brightness of the current look and feel; only the members this plug-in calls.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(private val light: Color, private val dark: Color) : Color(light.rgb, true) {
  constructor(light: Int, dark: Int) : this(Color(light, true).opaqueIfNoAlpha(light), Color(dark, true).opaqueIfNoAlpha(dark))

  override fun getRGB(): Int = (if (isBright()) light else dark).rgb
  override fun brighter(): Color = JBColor(light.brighter(), dark.brighter())
  override fun darker(): Color = JBColor(light.darker(), dark.darker())
  override fun equals(other: Any?): Boolean = other is Color && other.rgb == rgb
  override fun hashCode(): Int = rgb

  /** A colour that stands for "no value": reading it throws [AssertionError]. */
  private class Marker(private val name: String) : JBColor(Color.BLACK, Color.BLACK) {
    override fun getRGB(): Int = throw AssertionError("Marker color $name has no value")
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = name.hashCode()
    override fun toString(): String = "JBColor.marker($name)"
  }

  companion object {
    private fun Color.opaqueIfNoAlpha(value: Int): Color = if (value ushr 24 == 0) Color(value) else this

    @JvmField val RED: JBColor = JBColor(Color.RED, Color(0xFF6464))
    @JvmField val BLUE: JBColor = JBColor(Color.BLUE, Color(0x589DF6))
    @JvmField val PanelBackground: Color = namedLazy("Panel.background", Color(0xF2F2F2), Color(0x3C3F41))

    /** The theme's colour under [key], else [default]. */
    @JvmStatic fun get(key: String, default: Color): Color = UIManager.getColor(key) ?: default

    /** True under a light look and feel (judged by the panel background). */
    @JvmStatic fun isBright(): Boolean {
      val bg = UIManager.getColor("Panel.background") ?: return true
      return (0.299 * bg.red + 0.587 * bg.green + 0.114 * bg.blue) >= 128
    }

    @JvmStatic fun marker(name: String): JBColor = Marker(name)

    @JvmStatic fun foreground(): Color = UIManager.getColor("Label.foreground") ?: JBColor(Color.BLACK, Color(0xBBBBBB))
    @JvmStatic fun background(): Color = UIManager.getColor("Panel.background") ?: JBColor(Color.WHITE, Color(0x3C3F41))

    /** A colour that reads [key] from the theme each time it is painted. */
    private fun namedLazy(key: String, light: Color, dark: Color): Color = object : JBColor(light, dark) {
      override fun getRGB(): Int = UIManager.getColor(key)?.rgb ?: super.getRGB()
    }
  }
}
