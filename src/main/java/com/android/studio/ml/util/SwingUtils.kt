package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.RGBImageFilter
import java.beans.PropertyChangeListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.text.html.StyleSheet
import kotlin.experimental.ExperimentalTypeInference

val Insets.horizontal: Int get() = left + right

val Insets.vertical: Int get() = top + bottom

/** [block]'s result for a visible component; 0 for a hidden or missing one. */
@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
@JvmName("ifIsVisibleInt")
inline fun <T : Component> T?.ifIsVisible(block: (T) -> Int): Int =
  if (this != null && isVisible) block(this) else 0

/** [block]'s result for a visible component; an empty size for a hidden or missing one. */
@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
@JvmName("ifIsVisibleDimension")
inline fun <T : Component> T?.ifIsVisible(block: (T) -> Dimension): Dimension =
  if (this != null && isVisible) block(this) else Dimension(0, 0)

fun Component.preferredWidth(): Int = preferredSize.width

fun Component.preferredHeight(): Int = preferredSize.height

fun Component.minimumWidth(): Int = minimumSize.width

fun Component.minimumHeight(): Int = minimumSize.height

fun JComponent.revalidateAndRepaint() {
  revalidate()
  repaint()
}

/** Drops the top margin of the first `<p>` so the text starts flush with its neighbours. */
fun removeFirstParagraphTopMargin(html: String): String {
  val match = Regex("<p(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html) ?: return html
  val attributes = match.groups[1]?.value.orEmpty()
  val style = Regex("style\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(attributes)
  val newAttributes =
    if (style == null) "$attributes style=\"margin-top: 0\""
    else attributes.replaceRange(style.groups[1]!!.range, "margin-top: 0; " + style.groups[1]!!.value)
  return html.replaceRange(match.range, "<p$newAttributes>")
}

/** Calls [listener] whenever this component is shown or hidden, until [parent] is disposed. */
fun Component.whenVisibilityChanges(parent: Disposable, listener: () -> Unit) {
  val adapter = object : ComponentAdapter() {
    override fun componentShown(e: ComponentEvent) = listener()
    override fun componentHidden(e: ComponentEvent) = listener()
  }
  addComponentListener(adapter)
  Disposer.register(parent) { removeComponentListener(adapter) }
}

/** Calls [block] whenever this component is resized; only on the first resize when [once] is set. */
fun Component.whenSizeChanges(once: Boolean = false, block: () -> Unit) {
  addComponentListener(object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
      if (once) removeComponentListener(this)
      block()
    }
  })
}

/** Calls [listener] after every look-and-feel change, until [parent] is disposed. */
fun afterLaFChanges(parent: Disposable, listener: () -> Unit) {
  val lafListener = PropertyChangeListener { if (it.propertyName == "lookAndFeel") listener() }
  UIManager.addPropertyChangeListener(lafListener)
  Disposer.register(parent) { UIManager.removePropertyChangeListener(lafListener) }
}

private const val UI_INSPECTOR_INFO_PROVIDER = "UiInspectorInfoProvider"

/** Attaches extra properties that a UI inspector shows for [component]. */
fun registerUiInspectorInfoProvider(component: JComponent, provider: () -> Map<String, Any?>) {
  component.putClientProperty(UI_INSPECTOR_INFO_PROVIDER, provider)
}

fun Graphics2D.setupGraphicsForQuality() {
  setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
  setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
  setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
  setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
}

/** Runs [action] when this component is clicked with the left mouse button. */
fun JComponent.onClickAction(action: () -> Unit) {
  addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      if (e.button == MouseEvent.BUTTON1) action()
    }
  })
}

/** Runs [action] with the event for every mouse click on this component. */
fun JComponent.onAction(action: (MouseEvent) -> Unit) {
  addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) = action(e)
  })
}

/** Marks [button] as the default (highlighted) button of its form. */
fun setDefaultButtonStyle(button: JButton) {
  button.putClientProperty("JButton.buttonType", "default")
  button.putClientProperty("JButton.defaultButton", true)
  button.isDefaultCapable = true
}

/** Replaces every pixel's colour with [color], keeping the pixel's alpha. */
class TintRGBImageFilter(private val color: Color) : RGBImageFilter() {
  init {
    canFilterIndexColorModel = true
  }

  override fun filterRGB(x: Int, y: Int, rgb: Int): Int {
    val alpha = (rgb ushr 24) * color.alpha / 255
    return (alpha shl 24) or (color.rgb and 0xFFFFFF)
  }
}

/** Puts an image on the clipboard. */
class ImageTransferable(private val image: BufferedImage) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor

  override fun getTransferData(flavor: DataFlavor): Image {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return image
  }
}

/** The style sheet of HTML text in the chat timeline, built from the current look and feel. */
fun createTimelineCss(): StyleSheet {
  val font = UIManager.getFont("Label.font")
  val foreground = UIManager.getColor("Label.foreground") ?: Color.BLACK
  val link = UIManager.getColor("Component.linkColor") ?: UIManager.getColor("link.foreground") ?: Color(0x3574F0)
  val codeBackground = UIManager.getColor("EditorPane.inactiveBackground") ?: Color(0x80808020.toInt(), true)
  fun hex(c: Color) = String.format("#%06x", c.rgb and 0xFFFFFF)
  return StyleSheet().apply {
    addRule(
      "body { font-family: '${font?.family ?: "SansSerif"}'; font-size: ${font?.size ?: 13}pt; " +
        "color: ${hex(foreground)}; margin: 0; }"
    )
    addRule("p { margin-top: 6px; margin-bottom: 0; }")
    addRule("a { color: ${hex(link)}; text-decoration: none; }")
    addRule("code { font-family: monospace; background-color: ${hex(codeBackground)}; }")
    addRule("pre { font-family: monospace; margin-top: 6px; }")
    addRule("ul, ol { margin-top: 4px; margin-left-ltr: 16px; }")
  }
}
