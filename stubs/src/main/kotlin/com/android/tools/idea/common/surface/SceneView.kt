// Stand-in for the Android plug-in's scene view (host, not served): only the members this plug-in calls.
package com.android.tools.idea.common.surface

import com.android.tools.idea.common.scene.SceneManager

/** One view of a scene on a design surface. */
class SceneView(val sceneManager: SceneManager)
