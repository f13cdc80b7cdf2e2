// Stand-in for the Android rendering library's render result (host, not served): only the members this plug-in calls.
package com.android.tools.rendering

import java.awt.image.BufferedImage

/** The outcome of one render; [renderedImage] is null when nothing was drawn. */
class RenderResult(val renderedImage: RenderedImage?)

/** A rendered image; [copy] is an independent copy of its pixels. */
class RenderedImage(private val image: BufferedImage) {
  val copy: BufferedImage?
    get() {
      val copy = BufferedImage(image.width, image.height, image.type.takeIf { it != BufferedImage.TYPE_CUSTOM } ?: BufferedImage.TYPE_INT_ARGB)
      copy.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
      return copy
    }
}
