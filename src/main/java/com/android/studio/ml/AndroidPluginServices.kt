package com.android.studio.ml

import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * What the assistant needs from the Android plug-in: Android modules, dependencies, manifests and
 * resources. Only available when the Android plug-in is installed.
 */
interface AndroidPluginServices {
  companion object {
    /** The application service registered with the Android plug-in, or null without it. */
    @JvmStatic
    fun current(): AndroidPluginServices? =
      ApplicationManager.getApplication()?.getService(AndroidPluginServices::class.java)
  }

  /**
   * A class or function that can be imported: its fully qualified name, its package and, if it
   * comes from a library, the library's Maven [artifact] and [version].
   */
  data class ImportData(
    val importedItemFqName: String,
    val importedItemPackageName: String,
    val artifact: String?,
    val version: String? = null,
    val isExtensionFunction: Boolean = false,
  ) {
    /** Whether the item is an extension function. */
    val isExtension: Boolean
      get() = isExtensionFunction
  }

  /** Accepts the modules that are Android modules. */
  val isAndroidModuleFilter: (Module) -> Boolean

  /** The modules of [project] that hold sources. */
  fun getContentModules(project: Project): Collection<Module>

  /** The modules linked to [module] (its main, test and other source-set modules). */
  fun getLinkedModules(module: Module): List<Module>

  fun getUnitTestModule(module: Module): Module?

  fun getInstrumentationModule(module: Module): Module?

  /** The package (namespace) of [module]. */
  fun getPackage(module: Module): String?

  fun addDependencies(module: Module, dependencies: List<DependencyInfo>)

  /** Those of [dependencies] that [module] can use. */
  fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo>

  /** Whether the import index knows [packageName]. */
  fun isPackageIndexed(packageName: String): Boolean

  /** Loads the import index; [getImportData] answers from it. */
  suspend fun loadImportData()

  /** The importable items with the simple [name]. */
  fun getImportData(name: String): List<ImportData>

  /** Merges the manifest XML [fragment] into [manifest]. */
  fun addManifestFragment(project: Project, manifest: PsiFile, fragment: String)

  /** The version of [artifact] that [project] uses, if any. */
  fun getCurrentVersions(project: Project, artifact: String): String?

  fun getPrimaryManifest(module: Module): PsiFile?

  /** The resource folder type name (e.g. "values") of [file], or null if it is not a resource. */
  fun getResourceFolderType(file: VirtualFile?): String?

  /** The resource folder type name that the XML [fragment] belongs in, or null. */
  fun getResourceFolderType(fragment: String): String?

  /** Adds the XML resource [fragment] to the project's resources, merging into an existing file if [merge]. */
  fun addResourceFile(project: Project, fragment: String, merge: Boolean): VirtualFile?

  /** Adds the XML resource [fragment] to the resources of [module], merging into an existing file if [merge]. */
  fun addResourceFile(module: Module, fragment: String, merge: Boolean): VirtualFile?

  fun isInAndroidSdk(element: PsiElement): Boolean

  fun usesAndroidx(module: Module): Boolean

  fun usesCompose(module: Module): Boolean

  /** Runs the hallucination detector on the code [fragments] of a response and reports the result. */
  fun computeAndLogHallucinations(
    project: Project,
    fragments: List<CodeFragment>,
    originalAnswer: String,
    language: MimeType,
    metadata: SmlMetadata,
  )
}
