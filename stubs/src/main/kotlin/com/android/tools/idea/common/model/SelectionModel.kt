// Stand-in for the Android plug-in's designer selection (host, not served): only the members this plug-in calls.
package com.android.tools.idea.common.model

/** The components selected on a design surface; [primary] is the first of them. */
class SelectionModel {
  var selection: List<NlComponent> = emptyList()

  val primary: NlComponent? get() = selection.firstOrNull()
}
