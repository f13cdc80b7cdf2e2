// Stand-in for the Android plug-in's Maven class registry manager (host, not served). Nothing is downloaded: the index
// is read from the file the system property `maven.class.registry` names (format in MavenClassRegistry.parse), else empty.
package com.android.tools.idea.imports

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MavenClassRegistryManager private constructor() {
  @Volatile
  private var registry: MavenClassRegistry? = null

  /** The registry if it is already loaded, else null. */
  fun tryGetMavenClassRegistry(): MavenClassRegistry? = registry

  /** Loads the registry on first call. */
  suspend fun getMavenClassRegistry(): MavenClassRegistry =
    registry ?: withContext(Dispatchers.IO) {
      val file = System.getProperty("maven.class.registry")?.let(::File)?.takeIf { it.isFile }
      val loaded = file?.useLines { MavenClassRegistry.parse(it) } ?: MavenClassRegistry.parse(emptySequence())
      synchronized(this@MavenClassRegistryManager) { registry ?: loaded.also { registry = it } }
    }

  companion object {
    private val instance = MavenClassRegistryManager()

    @JvmStatic
    fun getInstance(): MavenClassRegistryManager = instance
  }
}
