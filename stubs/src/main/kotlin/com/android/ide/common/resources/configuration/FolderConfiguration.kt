// Stand-in for the Android tools resource folder configuration (host, not served): only the members this plug-in calls.
package com.android.ide.common.resources.configuration

/** The qualifiers of a resource folder ("values-fr-land" has "fr" and "land"); none is the default configuration. */
class FolderConfiguration(val qualifiers: List<String>) {
  val isDefault: Boolean get() = qualifiers.isEmpty()

  companion object {
    @JvmStatic
    fun getConfigForFolder(folderName: String) = FolderConfiguration(folderName.split('-').drop(1))
  }
}
