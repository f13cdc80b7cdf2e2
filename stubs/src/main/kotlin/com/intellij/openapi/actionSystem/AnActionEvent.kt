// Stand-in for the IntelliJ Platform's AnActionEvent (host, not served): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

open class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}
