package com.android.studio.ml

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Asks [what] every 50 ms until it gives a value, and returns that; fails after [timeoutMillis]. */
fun <T> await(timeoutMillis: Long = 30_000, what: () -> T?): T =
  runBlocking { withTimeoutOrNull(timeoutMillis) { var v = what(); while (v == null) { delay(50); v = what() }; v } }
    ?: error("Timed out after $timeoutMillis ms")
