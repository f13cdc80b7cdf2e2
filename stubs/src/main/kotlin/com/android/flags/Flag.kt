// Stand-in for the Android tools flags library (host, not served): only the members this plug-in calls.
package com.android.flags

/** A named feature flag; [get] gives its value. */
open class Flag<T>(val id: String, private val value: T) {
  fun get(): T = value
}
