// Stand-in for the IntelliJ Platform's RgbImageFilterSupplier (host, not served): supplies the filter an icon is painted through.
package com.intellij.ui.icons

import java.awt.image.RGBImageFilter

interface RgbImageFilterSupplier {
  fun getFilter(): RGBImageFilter?
}
