package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope that lives as long as the application; a failing child does not cancel the others. */
val applicationScope: CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("StudioBotApplicationScope"))

/** Creates a scope that is cancelled when this disposable is disposed. */
fun Disposable.createCoroutineScope(context: CoroutineContext = EmptyCoroutineContext): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + context)
  Disposer.register(this) { scope.cancel("Disposed") }
  return scope
}

private val PROJECT_SCOPE_KEY = Key.create<CoroutineScope>("com.android.studio.ml.util.projectScope")

/** One scope per project, created on first use and cancelled when the project is disposed. */
fun getSafeCoroutineScope(project: Project): CoroutineScope {
  project.getUserData(PROJECT_SCOPE_KEY)?.let { return it }
  synchronized(project) {
    project.getUserData(PROJECT_SCOPE_KEY)?.let { return it }
    val scope = project.createCoroutineScope(CoroutineName("ProjectScope(${project.name})"))
    project.putUserData(PROJECT_SCOPE_KEY, scope)
    return scope
  }
}
