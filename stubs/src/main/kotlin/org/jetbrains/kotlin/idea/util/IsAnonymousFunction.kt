// Stand-in for the Kotlin IDE plug-in's PSI helpers (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.idea.util

import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction

/** True for an anonymous function, `fun(x: Int) = x` (a function without a name, not a lambda). */
val KtFunction.isAnonymousFunction: Boolean
  get() = this is KtNamedFunction && nameIdentifier == null
