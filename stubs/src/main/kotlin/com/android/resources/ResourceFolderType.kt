// Stand-in for the Android tools resource folder types (host, not served): only the members this plug-in calls.
package com.android.resources

enum class ResourceFolderType(private val folderName: String) {
  ANIM("anim"),
  ANIMATOR("animator"),
  COLOR("color"),
  DRAWABLE("drawable"),
  FONT("font"),
  INTERPOLATOR("interpolator"),
  LAYOUT("layout"),
  MENU("menu"),
  MIPMAP("mipmap"),
  NAVIGATION("navigation"),
  RAW("raw"),
  TRANSITION("transition"),
  VALUES("values"),
  XML("xml");

  /** The folder name without qualifiers, e.g. "values". */
  fun getName(): String = folderName

  companion object {
    /** The type of a resource folder such as "values-en" or "layout-land", or null for any other name. */
    @JvmStatic
    fun getFolderType(folderName: String): ResourceFolderType? {
      val base = folderName.substringBefore('-')
      return entries.firstOrNull { it.folderName == base }
    }
  }
}
