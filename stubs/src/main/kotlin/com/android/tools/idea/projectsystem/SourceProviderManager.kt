// Stand-in for the Android plug-in's source providers (host, not served): the main source set of the module folder.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

class SourceProviderManager private constructor(private val facet: AndroidFacet) {
  /** The folders of the module's main source set that exist (`src/main/res`). */
  val sources: IdeaSourceProvider
    get() = IdeaSourceProvider(listOfNotNull(facet.module.moduleDir()?.findFileByRelativePath("src/main/res")))

  companion object {
    @JvmStatic
    fun getInstance(facet: AndroidFacet) = SourceProviderManager(facet)
  }
}

/** The folders of a source set. */
class IdeaSourceProvider(val resDirectories: List<VirtualFile>)
