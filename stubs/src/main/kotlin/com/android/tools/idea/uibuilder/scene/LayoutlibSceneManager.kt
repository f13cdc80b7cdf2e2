// Stand-in for the Android plug-in's rendering scene manager (host, not served): only the members this plug-in calls.
package com.android.tools.idea.uibuilder.scene

import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.common.scene.SceneManager
import com.android.tools.rendering.RenderResult

/** A scene manager that renders its model; [renderResult] is the last render, null before the first. */
class LayoutlibSceneManager(model: NlModel) : SceneManager(model) {
  var renderResult: RenderResult? = null
}
