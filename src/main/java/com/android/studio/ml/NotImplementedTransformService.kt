/*
 * Serves as the default transform service of ModelProvider: it reports every feature unsupported
 * and throws NotImplementedError from transform, refine, regenerate and reportSession.
 */
package com.android.studio.ml

import com.intellij.openapi.project.Project

object NotImplementedTransformService : TransformService {
  override fun supportsFeature(feature: TransformService.Feature): Boolean = false

  override suspend fun transform(
    request: TransformRequest,
    project: Project,
  ): Result<TransformResult> {
    // Throws rather than returning a failed Result, so the suspending caller receives an
    // exception.
    throw NotImplementedError()
  }

  override suspend fun refine(
    query: String,
    previousResult: TransformResult,
  ): Result<TransformResult> {
    throw NotImplementedError()
  }

  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> {
    throw NotImplementedError()
  }

  override fun reportSession(transformSessionReport: TransformSessionReport) {
    throw NotImplementedError()
  }
}
