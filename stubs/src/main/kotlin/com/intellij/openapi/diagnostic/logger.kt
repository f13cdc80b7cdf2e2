// Stand-in for the IntelliJ Platform's Kotlin logger helpers (host, not served): only the members this plug-in calls.
package com.intellij.openapi.diagnostic

/** The logger of category [T]. */
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** The logger of this object's class. */
@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
