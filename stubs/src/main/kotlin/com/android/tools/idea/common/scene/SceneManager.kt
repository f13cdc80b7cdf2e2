// Stand-in for the Android plug-in's scene manager base (host, not served): only the members this plug-in calls.
package com.android.tools.idea.common.scene

import com.android.tools.idea.common.model.NlModel
import com.intellij.openapi.Disposable

/** Builds and keeps the scene that displays [model]. */
abstract class SceneManager(val model: NlModel) : Disposable {
  override fun dispose() {}
}
