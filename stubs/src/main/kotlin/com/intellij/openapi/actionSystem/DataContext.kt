// Stand-in for the IntelliJ Platform's data context and data keys (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.awt.Component

/** Values by data id, as an action sees its surroundings. */
fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

/** Supplies data for a component, as found by [com.intellij.ide.DataManager]. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  override fun toString(): String = name

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
  }
}

open class CommonDataKeys {
  companion object {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
    @JvmField val CARET: DataKey<Caret> = DataKey.create("caret")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
    @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
    @JvmField val PSI_FILE: DataKey<PsiFile> = DataKey.create("psi.File")
  }
}

open class PlatformCoreDataKeys : CommonDataKeys() {
  companion object {
    @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
  }
}
