// Stand-in for the IDE's Kotlin resolve (host, not served): the Kotlin compiler of kotlin-compiler analyses a Kotlin file
// with the project's Kotlin and Java sources against the JDK and the Kotlin standard library, as the IDE's highlighting does.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.cli.jvm.compiler.NoScopeRecordCliBindingTrace
import org.jetbrains.kotlin.cli.jvm.compiler.TopDownAnalyzerFacadeForJVM
import org.jetbrains.kotlin.cli.jvm.config.addJavaSourceRoots
import org.jetbrains.kotlin.cli.jvm.config.addJvmClasspathRoot
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.JVMConfigurationKeys
import org.jetbrains.kotlin.diagnostics.Errors
import org.jetbrains.kotlin.diagnostics.Severity
import org.jetbrains.kotlin.psi.KtCodeFragment
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory

@Suppress("DEPRECATION_ERROR") // the K1 analysis that the compiler still runs
internal object HostKotlinAnalysis {
  private val KEY = Key.create<KotlinCoreEnvironment>("HostKotlinAnalysis")

  private fun sourceRoots(project: Project): List<VirtualFile> =
    ModuleManager.getInstance(project).modules.flatMap { ModuleRootManager.getInstance(it).getSourceRoots(true).toList() }

  /** The compiler's environment for [project]: the JDK, the standard library and its modules' Java sources; made once. */
  private fun environment(project: Project): KotlinCoreEnvironment = project.getUserData(KEY) ?: synchronized(this) {
    project.getUserData(KEY) ?: run {
      val config = CompilerConfiguration()
      config.put(CommonConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
      config.put(CommonConfigurationKeys.MODULE_NAME, project.name)
      config.put(JVMConfigurationKeys.JDK_HOME, File(System.getProperty("java.home")))
      config.addJvmClasspathRoot(File(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI()))
      config.addJavaSourceRoots(sourceRoots(project).map { File(it.path) })
      val disposable = Disposer.newDisposable("host Kotlin analysis")
      Disposer.register(project, disposable)
      val env = KotlinCoreEnvironment.createForProduction(disposable, config, EnvironmentConfigFiles.JVM_CONFIG_FILES)
      (project as UserDataHolderEx).putUserDataIfAbsent(KEY, env)
    }
  }

  /**
   * The ranges of [file]'s text where a name resolves to nothing (the compiler's unresolved-reference errors). The file is
   * analysed as it is now, with the project's other Kotlin files as they are now; a code fragment is analysed as the body
   * of a function in its context file's package, with that file's imports and its own.
   */
  fun unresolvedReferences(file: KtFile): List<TextRange> {
    val env = environment(file.project)
    val (prefix, text, others) = ReadAction.compute<Triple<String, String, List<Pair<String, String>>>, Throwable> {
      val context = (file as? KtCodeFragment)?.getContextContainingFile()
      val prefix = if (file !is KtCodeFragment) "" else listOfNotNull(
        context?.packageDirective?.text, context?.importList?.text, file.importDirectives.joinToString("\n") { it.text }, "fun hostCodeFragment() {\n"
      ).joinToString("\n")
      val own = file.virtualFile
      val others = sourceRoots(file.project).flatMap { root ->
        val kt = mutableListOf<VirtualFile>()
        VfsUtilCore.iterateChildrenRecursively(root, null) { if (it.extension == "kt" && it != own) kt += it; true }
        kt.map { it.path to (FileDocumentManager.getInstance().getCachedDocument(it)?.text ?: LoadTextUtil.loadText(it).toString()) }
      }
      Triple(prefix, file.text, others)
    }
    val factory = KtPsiFactory(env.project)
    val target = factory.createPhysicalFile(file.name, prefix + text + if (prefix.isEmpty()) "" else "\n}")
    val files = listOf(target) + others.map { (path, source) -> factory.createPhysicalFile(File(path).name, source) }
    val trace = NoScopeRecordCliBindingTrace(env.project)
    TopDownAnalyzerFacadeForJVM.analyzeFilesWithJavaIntegration(env.project, files, trace, env.configuration, env::createPackagePartProvider)
    return trace.bindingContext.diagnostics.all()
      .filter { it.psiFile == target && it.severity == Severity.ERROR && it.factory in Errors.UNRESOLVED_REFERENCE_DIAGNOSTICS }
      .flatMap { it.textRanges }
      .map { it.shiftLeft(prefix.length) }
      .filter { it.startOffset >= 0 && it.endOffset <= text.length }
  }
}
