// Stand-in for the IntelliJ Platform's DumbProgressIndicator (host, not served): only the members this plug-in calls.
package com.intellij.openapi.progress

/** An indicator that records nothing and is never cancelled. */
class DumbProgressIndicator private constructor() : EmptyProgressIndicatorBase() {
  override fun cancel() {}
  override fun isCanceled(): Boolean = false

  companion object {
    @JvmField val INSTANCE: DumbProgressIndicator = DumbProgressIndicator()
  }
}
