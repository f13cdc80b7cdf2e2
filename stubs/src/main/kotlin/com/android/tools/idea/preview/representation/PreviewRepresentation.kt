// Stand-in for the Android plug-in's preview data keys (host, not served): only the members this plug-in calls.
package com.android.tools.idea.preview.representation

import com.android.tools.preview.PreviewElementInstance
import com.intellij.openapi.actionSystem.DataKey

/** The preview instance a rendered model shows. */
@JvmField
val PREVIEW_ELEMENT_INSTANCE: DataKey<PreviewElementInstance> = DataKey.create("PreviewElementInstance")
