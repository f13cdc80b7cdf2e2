package com.google.cloud.tools.intellij.analytics

import com.intellij.ide.util.PropertiesComponent

/** The index of an IDE session, counted up by each [IdeSessionTrackingBase.updateThenPersist]. */
data class IdeSessionIndex(val index: Int) {
  override fun toString() = index.toString()
}

/** Counts sessions in a persisted property: each [updateThenPersist] starts a new session. */
abstract class IdeSessionTrackingBase {
  abstract val ideSessionPropertyName: String
  abstract val propertiesComponent: PropertiesComponent

  @Volatile private var current: IdeSessionIndex? = null

  val ideSessionIndex: IdeSessionIndex
    get() = current ?: IdeSessionIndex(stored())

  private fun stored() = propertiesComponent.getValue(ideSessionPropertyName)?.toIntOrNull() ?: 0

  @Synchronized
  fun updateThenPersist() {
    val next = stored() + 1
    propertiesComponent.setValue(ideSessionPropertyName, next.toString())
    current = IdeSessionIndex(next)
  }
}
