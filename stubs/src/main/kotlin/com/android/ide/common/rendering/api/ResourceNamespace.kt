// Stand-in for the Android tools resource namespace (host, not served): only the members this plug-in calls.
package com.android.ide.common.rendering.api

/** A resource namespace; [packageName] null is the app's own namespace (res-auto). */
class ResourceNamespace private constructor(val packageName: String?) {
  override fun toString() = packageName ?: "res-auto"

  companion object {
    @JvmField
    val RES_AUTO = ResourceNamespace(null)

    /** The namespace to use where namespaces are not yet tracked: the app's own. */
    @JvmStatic
    fun TODO(): ResourceNamespace = RES_AUTO
  }
}
