// Stand-in for the Android plug-in's designer component (host, not served): only the members this plug-in calls.
package com.android.tools.idea.common.model

/** A component shown on a design surface, part of [model]. */
class NlComponent(val model: NlModel)
