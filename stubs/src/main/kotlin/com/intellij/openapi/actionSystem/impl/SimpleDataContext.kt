// Stand-in for the IntelliJ Platform's SimpleDataContext (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

/** A data context over a fixed map of values, falling back to a parent. */
class SimpleDataContext private constructor(private val values: Map<String, Any?>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = if (values.containsKey(dataId)) values[dataId] else parent?.getData(dataId)

  class Builder internal constructor(private val parent: DataContext?) {
    private val values = LinkedHashMap<String, Any?>()

    fun <T> add(key: DataKey<in T>, value: T?): Builder = apply { values[key.name] = value }

    fun build(): DataContext = SimpleDataContext(values.toMap(), parent)
  }

  companion object {
    @JvmStatic fun builder(): Builder = Builder(null)

    @JvmStatic fun getProjectContext(project: Project): DataContext = builder().add(CommonDataKeys.PROJECT, project).build()
  }
}
