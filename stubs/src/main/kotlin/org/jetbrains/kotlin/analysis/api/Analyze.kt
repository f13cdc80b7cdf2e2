// Stand-in for the Kotlin Analysis API entry point (host, not served): only the members this plug-in calls.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.psi.KtElement

/** Runs [action] in an analysis session for [useSiteElement]'s file. */
inline fun <R> analyze(useSiteElement: KtElement, action: KaSession.() -> R): R = KaSession(useSiteElement).action()
