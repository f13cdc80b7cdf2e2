// Stand-in for the Android plug-in's layout/preview design surface (host, not served): only the members this plug-in calls.
package com.android.tools.idea.uibuilder.surface

import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.common.model.SelectionModel
import com.android.tools.idea.common.scene.SceneManager
import com.android.tools.idea.common.surface.SceneView

/** A surface showing one scene per model. */
class NlDesignSurface(private val sceneManagers: List<SceneManager>) {
  val selectionModel = SelectionModel()

  /** The scene view under the mouse pointer, kept up to date by the surface's mouse tracking. */
  var sceneViewAtMousePosition: SceneView? = null

  fun getSceneManager(model: NlModel): SceneManager? = sceneManagers.firstOrNull { it.model == model }
}
