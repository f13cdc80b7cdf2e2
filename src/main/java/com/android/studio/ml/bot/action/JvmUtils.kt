/*
 * Works out which directory a new file for a code chunk should go into. getTargetFolder sends
 * Gradle and ProGuard chunks to a chosen Gradle module's build-script directory. For any other
 * chunk it first tries the directory of the file open in the editor. Failing that, it picks a
 * module, then that module's first non-generated content root, then a top folder for the language,
 * then package subfolders. The private helpers map a language to its top folder, decide whether
 * two languages can share a source root, and filter modules by test kind. Folders missing on disk
 * may be created along the way.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.getModuleFilter
import com.android.studio.ml.bot.getPsiDirectory
import com.android.studio.ml.bot.parse.isTest
import com.android.studio.ml.util.selectModule
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.android.tools.idea.studiobot.mimetype.normalize
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.kotlin.idea.base.util.ProjectStructureUtils
import org.jetbrains.kotlin.idea.core.util.toPsiDirectory
import org.jetbrains.kotlin.idea.gradleCodeInsightCommon.KotlinGradleCodeInsightUtils
import org.jetbrains.kotlin.psi.KtFile

/**
 * The returned filter needs a test source root, and with an Android plugin it also needs the
 * module to be its own instrumentation module exactly when isInstrumentation is true; with no
 * plugin only the test-source check applies.
 */
private fun getModuleTestFilter(androidPlugin: AndroidPluginServices?, isInstrumentation: Boolean): (Module) -> Boolean {
    val moduleTestFilter = getModuleFilter(listOf(JavaSourceRootType.TEST_SOURCE))
    return { module ->
        moduleTestFilter(module) &&
                (androidPlugin == null || isInstrumentation == (androidPlugin.getInstrumentationModule(module) == module))
    }
}

/**
 * An empty result means files go straight into the content root. Languages that share a value
 * share a folder, e.g. XML and SVG both give res.
 */
private fun getTopFolder(language: MimeType?): String {
    return when (language?.normalize()) {
        null -> ""
        MimeType.KOTLIN -> "kotlin"
        MimeType.JAVA -> "java"
        MimeType.XML, MimeType.SVG -> "res"
        MimeType.C, MimeType.CPP -> "cpp"
        MimeType.AIDL -> "aidl"
        MimeType.MANIFEST -> ""
        MimeType.PROGUARD, MimeType.GRADLE, MimeType.GRADLE_KTS -> ""
        MimeType.TOML -> ""
        MimeType.JSON, MimeType.PROPERTIES, MimeType.PROTO -> "kotlin"
        MimeType.SQL, MimeType.TEXT, MimeType.REGEX -> ""
        else -> ""
    }
}

/**
 * Two null languages match, and so do equal languages. Otherwise the top folders are compared,
 * with java and kotlin also accepted as a pair. So null and TOML match, since both top folders are
 * empty.
 */
private fun canShareSourceRoot(language1: MimeType?, language2: MimeType?): Boolean {
    return (language1 == null && language2 == null) ||
            (
                    language2 != null &&
                            language1 == language2 ||
                            // Otherwise, consider whether the language "top folders" agree
                            // or are both Java and Kotlin
                            getTopFolder(language1) == getTopFolder(language2) ||
                            getTopFolder(language1) == getTopFolder(MimeType.JAVA) &&
                            getTopFolder(language2) == getTopFolder(MimeType.KOTLIN) ||
                            getTopFolder(language1) == getTopFolder(MimeType.KOTLIN) &&
                            getTopFolder(language2) == getTopFolder(MimeType.JAVA)
                    )
}

/**
 * Only these languages get package-derived subfolders; any other language goes directly into its
 * top folder.
 */
private fun usesPackages(language: MimeType): Boolean {
    return when (language.normalize()) {
        MimeType.KOTLIN, MimeType.JAVA, MimeType.AIDL, MimeType.PROTO -> true
        else -> false
    }
}

/**
 * The check is a plain text search over every fragment, so any mention of either word, even in a
 * comment or string, marks the chunk as an instrumentation test.
 */
fun CodeChunk.isInstrumentationTest(): Boolean {
    return fragments.any { it.text.contains("AndroidJUnit4") || it.text.contains("Instrumentation") }
}

/**
 * Find the appropriate target folder for a specific code chunk: This may be a place in
 * the current project, or the directory of a Gradle module's build script.
 */
fun getTargetFolder(
    project: Project,
    block: CodeChunk,
): PsiDirectory? {
    // A chunk with no language is handled as plain text, which has an empty top folder and no
    // package path.
    val language = block.language ?: MimeType.TEXT
    val androidPlugin = AndroidPluginServices.current()

    // Gradle and ProGuard files go next to a Gradle module's build script
    if (block.language.isGradle() || block.language == MimeType.PROGUARD) {
        // The module choice is limited to Gradle modules, and the prompt names the chunk's
        // language.
        val module = selectModule(
            project,
            message = SmlBundle.message(
                "sml.studiobot.codeBlock.action.insertIntoNewFile.chooseModuleDialog.message",
                block.language!!.displayName()
            ),
            filter = { ProjectStructureUtils.isGradleModule(it) }
        )
        module?.let {
            // The directory holding the module's build script is preferred; the inner return
            // leaves getTargetFolder at once.
            KotlinGradleCodeInsightUtils.getBuildScriptPsiFile(it)?.containingDirectory?.let { dir -> return dir }
        }
        module?.let {
            // If no build-script file is found, the module's guessed root directory is used
            // instead.
            it.guessModuleDir()?.let { folder -> return folder.toPsiDirectory(project) }
        }
        // Reached when no module was chosen or neither directory could be resolved.
        return null
    }

    // Deduce the target folder

    // Put the file next to the currently open file if it shares a source root
    val currentFile = getCurrentEditorPsiFile(project)
    // Reusing the open file's directory needs a compatible language plus a module and content root
    // for that file.
    if (currentFile != null && canShareSourceRoot(language, MimeType.forPsiElement(currentFile))) {
        val module = ModuleUtilCore.findModuleForPsiElement(currentFile)
        val contentRoot = ProjectFileIndex.getInstance(project).getContentRootForFile(currentFile.virtualFile, false)
        if (module != null && contentRoot != null) {
            // Test chunks need the module to pass the unit/instrumentation filter and to have a
            // test source root lying under the open file's content root.
            if (block.isTest()) {
                val sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots(JavaSourceRootType.TEST_SOURCE)
                if (getModuleTestFilter(androidPlugin, block.isInstrumentationTest())(module)) {
                    for (root in sourceRoots) {
                        if (VfsUtil.isAncestor(contentRoot, root, false)) {
                            return currentFile.containingDirectory
                        }
                    }
                }
            } else {
                // Non-test chunks need a production source root under the same content root.
                val sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots(JavaSourceRootType.SOURCE)
                for (root in sourceRoots) {
                    if (VfsUtil.isAncestor(contentRoot, root, false)) {
                        return currentFile.containingDirectory
                    }
                }
            }
        }
    }

    // Identify the active module in the editor
    val moduleToFilter = if (block.isTest()) {
        getModuleTestFilter(androidPlugin, block.isInstrumentationTest())
    } else {
        getModuleFilter(listOf(JavaSourceRootType.SOURCE))
    }

    // If no current module passes the filter, production code takes the first content module with
    // an Android package, else the first one. Tests map the first content module to its
    // instrumentation or unit-test module, which needs the Android plugin. selectModule is the
    // last resort, and null is returned when it yields nothing.
    val module = getCurrentModule(project, currentFile, moduleToFilter) ?: run {
        val contentModules = androidPlugin?.getContentModules(project) ?: ModuleManager.getInstance(project).modules.toList()
        val matchingModule = when {
            !block.isTest() -> contentModules.firstOrNull { androidPlugin?.getPackage(it) != null }
                ?: contentModules.firstOrNull()
            block.isInstrumentationTest() -> androidPlugin?.let {
                contentModules.firstOrNull()?.let { module -> androidPlugin.getInstrumentationModule(module) }
            }
            else -> androidPlugin?.let {
                contentModules.firstOrNull()?.let { module -> androidPlugin.getUnitTestModule(module) }
            }
        }
        matchingModule ?: selectModule(project) ?: return null
    }

    // The package comes from an open Java or Kotlin file, else from the module's Android package,
    // else an empty string.
    val packageName = if (usesPackages(language)) {
        when (currentFile) {
            is PsiJavaFile -> currentFile.packageName
            is KtFile -> currentFile.packageFqName.asString()
            else -> androidPlugin?.getPackage(module)
        } ?: ""
    } else {
        ""
    }

    // We need to decide where to create the file, usually under the first non-generated content root.
    val contentRoot = ModuleRootManager.getInstance(module)
        .contentRoots
        .firstOrNull { root ->
            !GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(root, project)
        }
        ?: return currentFile?.containingDirectory
        ?: module.guessModuleDir()?.let { getPsiDirectory(it, project) }

    // If kotlin is missing but java exists, java is used, and the reverse; only when neither
    // exists is the language's own folder created.
    var rootFolder = contentRoot.findFileByRelativePath(getTopFolder(language))
    if (rootFolder == null) {
        // If you don't already have a Kotlin or Java directory, prefer the other one
        if (getTopFolder(language) == getTopFolder(MimeType.KOTLIN)) {
            rootFolder = contentRoot.findFileByRelativePath(getTopFolder(MimeType.JAVA))
        } else if (getTopFolder(language) == getTopFolder(MimeType.JAVA)) {
            rootFolder = contentRoot.findFileByRelativePath(getTopFolder(MimeType.KOTLIN))
        }
        rootFolder = rootFolder ?: contentRoot.findOrCreateDirectory(getTopFolder(language))
    }

    // For example com.example.app becomes com/example/app below the top folder.
    val rootPath = packageName.replace(".", "/")
    val folder = if (rootPath.isNotEmpty()) {
        // Missing package directories are created, so this step writes to the file system.
        rootFolder.findFileByRelativePath(rootPath) ?: VfsUtil.createDirectoryIfMissing(rootFolder, rootPath)
    } else {
        rootFolder
    }

    // Null if the platform has no PSI directory for the virtual folder.
    return PsiManager.getInstance(project).findDirectory(folder)
}
