// Stand-in for the Android plug-in's Maven class registry key for functions (host, not served).
package com.android.tools.idea.imports

/** A top-level function by simple name, with the fully qualified receiver type of an extension (null otherwise). */
data class FunctionSpecifier(val simpleName: String, val receiverFqName: String?)
