// Stand-in for the Android plug-in's Maven class registry (host, not served): an index of which Maven artifact
// declares which class or top-level function.
package com.android.tools.idea.imports

/** The index, looked up by simple class name or by function. */
class MavenClassRegistry(val lookup: LookupData) {
  /** One declaration and the artifact that has it. */
  data class LibraryImportData(
    val artifact: String,
    val importedItemFqName: String,
    val importedItemPackageName: String,
    val version: String?,
  )

  class LookupData(
    val classNameMap: Map<String, List<LibraryImportData>>,
    val topLevelFunctionsMap: Map<FunctionSpecifier, List<LibraryImportData>>,
  )

  companion object {
    /**
     * Reads an index with one declaration a line: `group:artifact:version fully.qualified.Name` for a class,
     * `group:artifact:version package.name()` for a top-level function and
     * `group:artifact:version ext fully.qualified.Receiver package.name()` for an extension function.
     */
    fun parse(lines: Sequence<String>): MavenClassRegistry {
      val classes = LinkedHashMap<String, MutableList<LibraryImportData>>()
      val functions = LinkedHashMap<FunctionSpecifier, MutableList<LibraryImportData>>()
      for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
        val parts = line.split(Regex("\\s+"))
        if (parts.size < 2) continue
        val coordinates = parts[0].split(':')
        val artifact = coordinates.take(2).joinToString(":")
        val version = coordinates.getOrNull(2)
        val receiver = if (parts.size > 3 && parts[1] == "ext") parts[2] else null
        val name = parts.last()
        if (name.endsWith("()")) {
          val fqName = name.removeSuffix("()")
          val item = LibraryImportData(artifact, fqName, fqName.substringBeforeLast('.', ""), version)
          functions.getOrPut(FunctionSpecifier(fqName.substringAfterLast('.'), receiver)) { mutableListOf() } += item
        }
        else {
          val item = LibraryImportData(artifact, name, name.substringBeforeLast('.', ""), version)
          classes.getOrPut(name.substringAfterLast('.')) { mutableListOf() } += item
        }
      }
      return MavenClassRegistry(LookupData(classes, functions))
    }
  }
}
