// Stand-in for the Android plug-in's resource repositories (host, not served): reads the module's values folders.
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.resources.ResourceItem
import com.android.ide.common.resources.configuration.FolderConfiguration
import com.android.ide.common.util.PathString
import com.android.resources.ResourceFolderType
import com.android.resources.ResourceType
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.projectsystem.loadText
import com.android.utils.XmlUtils
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Element

object StudioResourceRepositoryManager {
  @JvmStatic
  fun getModuleResources(facet: AndroidFacet) = ModuleResourceRepository(facet)
}

/** The resources defined in a module's `values*` folders, read from the files on each call. */
class ModuleResourceRepository(private val facet: AndroidFacet) {
  /** The items of [type] by resource name. */
  fun getResources(namespace: ResourceNamespace, type: ResourceType): ListMultimap<String, ResourceItem> {
    val items = ArrayListMultimap.create<String, ResourceItem>()
    for (res in SourceProviderManager.getInstance(facet).sources.resDirectories) {
      // Only values folders are read, and each file is parsed again on every call, unlike the
      // Android plug-in's module repository, which also holds file-based resources such as layouts
      // and keeps its items in memory.
      for (folder in res.children.filter { it.isDirectory && ResourceFolderType.getFolderType(it.name) == ResourceFolderType.VALUES }) {
        val configuration = FolderConfiguration.getConfigForFolder(folder.name)
        for (file in folder.children.filter { it.extension == "xml" }) {
          val root = XmlUtils.parseDocumentSilently(file.loadText(), true)?.documentElement ?: continue
          val children = root.childNodes
          for (i in 0 until children.length) {
            val element = children.item(i) as? Element ?: continue
            val name = element.getAttribute("name").takeIf { it.isNotEmpty() } ?: continue
            if (ResourceType.fromXmlTag(element) == type) {
              items.put(name, ResourceItem(name, type, namespace, configuration, PathString(file.path)))
            }
          }
        }
      }
    }
    return items
  }
}
