// Stand-in for the Android plug-in's Gradle module links (host, not served): a Gradle project imported with source sets
// gives a holder module "x" and source-set modules "x.main", "x.unitTest", "x.androidTest"...; found by module name.
package com.android.tools.idea.projectsystem.gradle

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager

private val SOURCE_SETS = setOf("main", "unitTest", "androidTest", "testFixtures", "screenshotTest")

private fun Module.holder(): Module {
  val suffix = name.substringAfterLast('.', "")
  if (suffix !in SOURCE_SETS) return this
  return ModuleManager.getInstance(project).findModuleByName(name.substringBeforeLast('.')) ?: this
}

private fun Module.sourceSetModule(sourceSet: String): Module? =
  ModuleManager.getInstance(project).findModuleByName(holder().name + "." + sourceSet)

/** True unless the module is the source-set module of a holder module. */
fun isHolderModule(module: Module): Boolean = module.holder() == module

/** The holder module followed by its source-set modules. */
fun getAllLinkedModules(module: Module): List<Module> {
  val holder = module.holder()
  return listOf(holder) + SOURCE_SETS.mapNotNull { holder.sourceSetModule(it) }
}

fun getUnitTestModule(module: Module): Module? = module.sourceSetModule("unitTest")

fun getAndroidTestModule(module: Module): Module? = module.sourceSetModule("androidTest")
