/*
 * Implements AndroidPluginServices by handing module, dependency, manifest, SDK and import queries
 * to Android Studio's project-system, Gradle, resource and Maven class registry helpers. A
 * package-to-library map is built from the registry on first successful use and kept in an
 * AtomicReference shared by later lookups. Adding a resource first picks a module and then goes
 * through tryAddResourceFile. That method either merges a values fragment into an existing default
 * values file or writes a new numbered file under the first res directory, always inside a write
 * command, and opens the editor. Hallucination detector output becomes one metrics event, and a
 * timeout is logged as its own result rather than thrown.
 */
package com.android.studio.ml

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.resources.ResourceFolderType
import com.android.resources.ResourceType
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.hallucination.HallucinationDetector
import com.android.studio.ml.hallucination.HallucinationDetector.Companion.HallucinationType.COMPOSE_SEMANTICS
import com.android.studio.ml.hallucination.HallucinationDetector.Companion.HallucinationType.WRONG_REF
import com.android.studio.ml.util.selectModule
import com.android.tools.idea.imports.FunctionSpecifier
import com.android.tools.idea.imports.MavenClassRegistryManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.projectsystem.gradle.getAllLinkedModules
import com.android.tools.idea.projectsystem.gradle.getAndroidTestModule
import com.android.tools.idea.projectsystem.gradle.getUnitTestModule as linkedUnitTestModule
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.util.toVirtualFile
import com.android.utils.XmlUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.openapi.vfs.isFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.TimeoutCancellationException
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Document
import org.w3c.dom.Node

class AndroidPluginServicesProvider : AndroidPluginServices {

  // built from the Maven class registry the first time it's needed, then cached
  private val packagesToLibraries = AtomicReference<Map<String, String>>()
  /**
   * A module counts as Android only when it carries an AndroidFacet; addResourceFile uses this as
   * the predicate when choosing a target module.
   */
  override val isAndroidModuleFilter: (Module) -> Boolean = { module: Module -> AndroidFacet.getInstance(module) != null }

  override fun getContentModules(project: Project): Collection<Module> {
    // Keeps holder modules whose external project path differs from the root project path, so the
    // root Gradle project drops out. A holder with no external path is kept because of the ?:
    // true.
    return ModuleManager.getInstance(project).modules
      .filter { isHolderModule(it) &&
                (ExternalSystemApiUtil.getExternalProjectPath(it)
                   ?.let { path -> path != ExternalSystemApiUtil.getExternalRootProjectPath(it) } ?: true) }
      .toList()
  }

  override fun getLinkedModules(module: Module) = getAllLinkedModules(module)

  override fun getUnitTestModule(module: Module) = linkedUnitTestModule(module)

  override fun getInstrumentationModule(module: Module) = getAndroidTestModule(module)

  override fun getPackage(module: Module) = ProjectSystemUtil.getModuleSystem(module).packageName

  override fun addDependencies(module: Module, dependencies: List<DependencyInfo>) {
    AndroidDependencyHandler.addDependencies(module, dependencies)
  }

  override fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo> {
    return AndroidDependencyHandler.getCompatibleDependencies(module, dependencies)
  }

  /**
   * When the registry is not loaded yet, the result is an empty map that is not cached, so a later
   * call tries again. Once a map is stored, it is returned from then on.
   */
  private fun getPackagesToLibraries(): Map<String, String> {
    packagesToLibraries.get()?.let { return it }

    val registry = MavenClassRegistryManager.getInstance().tryGetMavenClassRegistry() ?: return emptyMap()
    // The previous ?: guard keeps a map that another thread has already stored. Because associate
    // keeps the last entry for a key, a package listed under two artifacts maps to whichever
    // "artifact:version" comes last.
    return requireNotNull(packagesToLibraries.updateAndGet { previous ->
      previous ?: (registry.lookup.classNameMap.values + registry.lookup.topLevelFunctionsMap.values)
        .flatten()
        .filter { it.importedItemPackageName.isNotEmpty() }
        .associate { it.importedItemPackageName to it.artifact + ":" + it.version }
    })
  }

  /**
   * Returns false for every package while the registry is unavailable, because the lookup map is
   * then empty.
   */
  override fun isPackageIndexed(packageName: String): Boolean {
    return getPackagesToLibraries().containsKey(packageName)
  }

  /**
   * The returned registry is discarded; callers use this only to wait on the suspending registry
   * call before using the non-suspending lookups.
   */
  override suspend fun loadImportData() {
    MavenClassRegistryManager.getInstance().getMavenClassRegistry()
  }

  override fun getImportData(name: String): List<AndroidPluginServices.ImportData> {
    val registry = MavenClassRegistryManager.getInstance().tryGetMavenClassRegistry() ?: return emptyList()
    // A class name is tried first, and a top-level function with a null receiver is tried only
    // when no class entry exists. An unknown name, or an unloaded registry, gives an empty list.
    return (registry.lookup.classNameMap[name]
        ?: registry.lookup.topLevelFunctionsMap[FunctionSpecifier(name, null)])
      ?.map { AndroidPluginServices.ImportData(it.importedItemFqName, it.importedItemPackageName, it.artifact, it.version) }
      ?: emptyList()
  }

  override fun addManifestFragment(project: Project, manifest: PsiFile, fragment: String) {
    XmlFragmentMerger.mergeManifestFragment(project, manifest as XmlFile, fragment)
  }

  override fun getCurrentVersions(project: Project, artifact: String): String? {
    return VersionLookup(project).lookupVersions(artifact)
  }

  override fun getPrimaryManifest(module: Module): PsiFile? {
    return XmlFragmentMerger.findManifest(module)
  }

  override fun getResourceFolderType(file: VirtualFile?): String? {
    if (file == null) {
      return null
    }
    // A file is judged by its parent directory. For example, res/values-night/colors.xml gives
    // "values-night", which resolves to VALUES and is returned as "values". An unrecognised
    // directory name gives null.
    val dir = if (file.isFile) file.parent else file
    val name = dir?.name ?: return null
    val folderType = ResourceFolderType.getFolderType(name) ?: return null
    return folderType.getName()
  }

  override fun getResourceFolderType(fragment: String): String? {
    // The fragment is first expanded into a full XML document, so that a bare element can still be
    // classified.
    val fileType = XmlFragmentMerger.guessResourceFolderType(XmlFragmentMerger.inferFullFragment(fragment)) ?: return null
    return fileType.getName()
  }

  override fun addResourceFile(project: Project, fragment: String, merge: Boolean): VirtualFile? {
    val currentModule = getCurrentModule(project, predicate = isAndroidModuleFilter)
    // Module choice falls through in order: the current Android module, then the only Android
    // content module, then a module the user picks. The method returns null if none is found.
    val module = currentModule ?: getContentModules(project).singleOrNull(isAndroidModuleFilter) ?: selectModule(project) ?: return null
    return addResourceFile(module, fragment, merge)
  }

  override fun addResourceFile(module: Module, fragment: String, merge: Boolean): VirtualFile? {
    // Errors go to a dialog instead of the caller, so a null return may follow a message already
    // shown to the user.
    val (newTargetFile, error) = tryAddResourceFile(module, fragment, merge)
    if (error != null) {
      Messages.showErrorDialog(error, "Adding Resources Failed")
    }
    return newTargetFile
  }

  private fun getResourceType(document: Document): ResourceType? {
    val root = document.documentElement ?: return null
    // Only the first element child of the root is examined, with text and whitespace nodes
    // skipped. For example, <resources><string .../></resources> yields STRING, and a mixed
    // fragment is classified by its first element.
    var curr = root.firstChild
    while (curr != null) {
      if (curr.nodeType == Node.ELEMENT_NODE) {
        return ResourceType.fromXmlTag(curr)
      }
      curr = curr.nextSibling
    }

    return null
  }

  private fun tryAddResourceFile(
    module: Module, fragment: String, merge: Boolean,
  ): Pair<VirtualFile?, String?> {
    val project = module.project
    val facet = AndroidFacet.getInstance(module) ?: return Pair(null, "The module is not an Android module")
    val validXml = XmlFragmentMerger.cleanupXmlFragment(project, fragment) ?:
    return Pair(null, "Could not add/merge XML fragment; the XML is not well-formed.")

    val folderType = XmlFragmentMerger.guessResourceFolderType(validXml)
                     ?: return Pair(null, "Could not infer a folder type to use for this XML snippet")
    val document = XmlUtils.parseDocumentSilently(validXml, true)
    // An unparsable document leaves resourceType null, which skips the merge path and changes how
    // the new file is named below.
    var resourceType = if (document != null) getResourceType(document) else null
    if (merge && folderType == ResourceFolderType.VALUES && resourceType != null) {
      // Find the matching value file
      val resources = StudioResourceRepositoryManager.getModuleResources(facet)
      fun defaultFile(resourceType: ResourceType): VirtualFile? {
        val resourceMap =
          resources.getResources(ResourceNamespace.TODO(), resourceType)
        // Takes the first item in the default (unqualified) configuration; its source file becomes
        // the merge target.
        val resourceItem = resourceMap.values().firstOrNull { it.configuration.isDefault }
        return resourceItem?.source?.toVirtualFile()
      }

      var targetFile: VirtualFile? = defaultFile(resourceType)
      // With no default file of the same type, plurals and arrays go into the strings file and
      // attr goes into the styles file. Any other type falls through to creating a new file.
      if (targetFile == null) {
        if (resourceType == ResourceType.PLURALS || resourceType == ResourceType.ARRAY) {
          targetFile = defaultFile(ResourceType.STRING)
        } else if (resourceType == ResourceType.ATTR) {
          targetFile = defaultFile(ResourceType.STYLE)
        }
      }
      if (targetFile != null) {
        val prevTargetXml = VfsUtil.loadText(targetFile)
        // A merge failure aborts with the exception's message as the error, and nothing is
        // written.
        val newTargetXml = try {
          XmlFragmentMerger.mergeValueResources(project, prevTargetXml, validXml)
        }
        catch (exception: Exception) {
          return Pair(null, exception.message)
        }
        // When the merged text is unchanged, nothing is saved or opened, but the existing file is
        // still returned as the target.
        if (newTargetXml != prevTargetXml) {
          WriteCommandAction.runWriteCommandAction(project) {
            VfsUtil.saveText(targetFile, newTargetXml)
            // Finds the first index where the old and new texts differ. For example, "abcX"
            // against "abcY" gives 3, and when one text is a prefix of the other the scan stops at
            // the shorter length. The caret is placed there.
            var diffOffset = 0
            while (diffOffset < prevTargetXml.length &&
                   diffOffset < newTargetXml.length &&
                   prevTargetXml[diffOffset] == newTargetXml[diffOffset]) {
              diffOffset += 1
            }
            val descriptor = OpenFileDescriptor(project, targetFile, diffOffset)
            descriptor.navigate(/*requestFocus=*/true)
          }
        }
        return Pair(targetFile, null)
      }
    }

    // Otherwise, create a new resource file
    val res = SourceProviderManager.getInstance(facet).sources.resDirectories.firstOrNull() ?: return Pair(null, "The module does not have a resource folder")
    var newFile: VirtualFile? = null
    WriteCommandAction.runWriteCommandAction(project) {
      val resourceFolder = res.findOrCreateDirectory(folderType.getName())
      // Without a resource type, a fragment containing "<string" is named "strings" and anything
      // else takes the folder name, such as "layout".
      val base = if (resourceType != null) {
        IdeResourcesUtil.getDefaultResourceFileName(resourceType)?.removeSuffix(".xml")
      }
      else {
        if (fragment.contains("<string")) "strings" else folderType.getName()
      }
      // Tries base.xml, then base2.xml, base3.xml and so on, stopping at the first name not
      // already present in the folder.
      var i = 1
      while (true) {
        val name =  base + (if (i == 1) "" else i.toString()) + ".xml"
        if (resourceFolder.findChild(name) == null) {
          newFile = resourceFolder.createChildData(this, name)
          VfsUtil.saveText(newFile!!, validXml)
          val descriptor = OpenFileDescriptor(project, newFile!!)
          descriptor.navigate(/*requestFocus=*/true)
          break
        }
        i += 1
      }
    }

    return Pair(newFile, null)
  }

  override fun isInAndroidSdk(element: PsiElement) = AndroidSdks().isInAndroidSdk(element)

  override fun usesAndroidx(module: Module) = ProjectSystemUtil.getModuleSystem(module).useAndroidX

  override fun usesCompose(module: Module) = ProjectSystemUtil.getModuleSystem(module).usesCompose

  override fun computeAndLogHallucinations(
    project: Project,
    fragments: List<CodeFragment>,
    originalAnswer: String,
    language: MimeType,
    metadata: SmlMetadata,
  ) {
    val hallucinations = try {
      HallucinationDetector(project).getHallucinations(fragments, originalAnswer)
    }
    catch (e: Exception) {
      // Only TimeoutCancellationException and TimeoutException are absorbed. They are logged with
      // no hallucination found, empty domain and type lists, and the final flag set true. Any
      // other exception propagates.
      when (e) {
        // A timeout is logged as a detector result instead of failing
        is TimeoutCancellationException,
        is TimeoutException -> {
          MetricsReporter.getInstance().logChatBotEvent(
            ChatBotEvent.HallucinationDetectorResult(
              metadata,
              false,
              language,
              emptyList<ChatBotEvent.CodeDomain>(),
              emptyList<ChatBotEvent.HallucinationType>(),
              true
            )
          )
          return
        }
        else -> throw e
      }
    }

    val codeDomains = mutableListOf<ChatBotEvent.CodeDomain>()
    // The check is case-sensitive, so only fragments containing lowercase "compose" mark the
    // Compose domain.
    if (fragments.any { it.text.contains("compose") }) {
      codeDomains.add(ChatBotEvent.CodeDomain.COMPOSE)
    }

    // Detector types are mapped to metric types and de-duplicated, so three WRONG_REF findings log
    // a single BAD_API.
    val hallucinationTypes = hallucinations.map {
      when (it.type) {
        WRONG_REF -> ChatBotEvent.HallucinationType.BAD_API
        COMPOSE_SEMANTICS -> ChatBotEvent.HallucinationType.COMPOSE_SEMANTICS
      }
    }.distinct()

    // The final flag is false here, which tells this normal result apart from the timeout event
    // logged above.
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.HallucinationDetectorResult(
        metadata,
        hallucinations.isNotEmpty(),
        language,
        codeDomains,
        hallucinationTypes,
        false
      ))
  }
}
