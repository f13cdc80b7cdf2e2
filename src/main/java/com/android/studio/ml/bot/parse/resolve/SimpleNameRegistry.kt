package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.AndroidPluginServices.ImportData

/** Finds the importable items with a simple name. */
interface SimpleNameRegistry {
  fun lookup(name: String): List<ImportData>
}

/** The fixed registries together with the Android plug-in's class index, when present. */
object CombinedSimpleNameRegistry : SimpleNameRegistry {
  override fun lookup(name: String): List<ImportData> =
    (ManualPackageRegistry.lookup(name) + ExtensionFunctionRegistry.lookup(name) +
      AndroidPluginServices.current()?.getImportData(name).orEmpty())
      .distinctBy { it.importedItemFqName to it.artifact }

  fun isPackageIndexed(packageName: String): Boolean =
    packageName in ManualPackageRegistry.packages || AndroidPluginServices.current()?.isPackageIndexed(packageName) == true
}
