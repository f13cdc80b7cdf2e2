// Stand-in for the IntelliJ Platform's TextTransferable (host, not served): plain text, optionally with an HTML flavour.
package com.intellij.util.ui

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Offers only allHtmlFlavor and stringFlavor, unlike the platform class, which also offers Reader
 * and InputStream flavours.
 */
class TextTransferable(private val html: CharSequence?, private val plain: CharSequence) : Transferable {
  constructor(text: CharSequence) : this(null, text)

  private val flavors: Array<DataFlavor> =
    if (html != null) arrayOf(DataFlavor.allHtmlFlavor, DataFlavor.stringFlavor) else arrayOf(DataFlavor.stringFlavor)

  override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.clone()
  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it.equals(flavor) }
  override fun getTransferData(flavor: DataFlavor): Any = when {
    flavor.equals(DataFlavor.stringFlavor) -> plain.toString()
    html != null && flavor.equals(DataFlavor.allHtmlFlavor) -> html.toString()
    else -> throw UnsupportedFlavorException(flavor)
  }
}
