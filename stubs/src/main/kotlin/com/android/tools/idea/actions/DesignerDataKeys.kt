// Stand-in for the Android plug-in's designer data keys (host, not served): only the members this plug-in calls.
package com.android.tools.idea.actions

import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.intellij.openapi.actionSystem.DataKey

object DesignerDataKeys {
  @JvmField
  val DESIGN_SURFACE: DataKey<NlDesignSurface> = DataKey.create("DesignSurface")
}
