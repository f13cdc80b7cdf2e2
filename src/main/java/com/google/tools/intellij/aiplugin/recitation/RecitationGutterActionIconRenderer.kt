package com.google.tools.intellij.aiplugin.recitation

import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService.CitationInstance
import com.intellij.openapi.editor.markup.GutterIconRenderer
import icons.SmlIcons
import javax.swing.Icon

/** The gutter icon on a line that holds code cited from a prompt; [tooltip] names the sources. */
class RecitationGutterActionIconRenderer(val tooltip: String, val citations: MutableList<CitationInstance>) : GutterIconRenderer() {
  override val icon: Icon get() = SmlIcons.Warning

  override val tooltipText: String get() = tooltip

  override fun equals(other: Any?) = other is RecitationGutterActionIconRenderer && other.tooltip == tooltip && other.citations == citations

  override fun hashCode() = tooltip.hashCode()
}
