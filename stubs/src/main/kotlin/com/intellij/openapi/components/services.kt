// Stand-in for the IntelliJ Platform's service accessors (the kotlin-compiler jar's services.kt is cut down): keeps the
// jar's serviceNotFoundError and adds service<T>() in the forms this plug-in calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** The application service of type [T]. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service<T>()

/** The service of type [T] of this application or project. */
inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

/** The error for a service that [componentManager] does not have. */
fun <T> serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<T>): IllegalStateException =
  IllegalStateException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}) in $componentManager")
