// Stand-in for the Android plug-in's flag registry (host, not served): only the flags this plug-in reads.
package com.android.tools.idea.flags

import com.android.flags.Flag

object StudioFlags {
  @JvmField
  val ADD_PREVIEW_IMAGE_TO_AI_REQUEST_FOR_CODE_GENERATION: Flag<Boolean> =
    Flag("compose.preview.add.image.to.ai.request", true)
}
