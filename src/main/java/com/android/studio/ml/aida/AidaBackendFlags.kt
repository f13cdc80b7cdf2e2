package com.android.studio.ml.aida

/** Settings of the AIDA back end that can be changed with system properties. */
object AidaBackendFlags {
  /** How many candidates a code generation asks for (system property `aida.generation.candidates`, at least 1). */
  fun generationCandidateCount(): Int = Integer.getInteger("aida.generation.candidates", 1).coerceAtLeast(1)
}
