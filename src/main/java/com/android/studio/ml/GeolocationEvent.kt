package com.android.studio.ml

import io.grpc.Status

/** The result of checking whether the model [modelId] is available in the user's region. */
open class GeolocationEvent(val modelId: String, val isSuccessful: Boolean) {
  /** The check itself failed, with the back end's [status] if there was one. */
  class Failed(modelId: String, val status: Status?) : GeolocationEvent(modelId, false) {
    override fun toString(): String = "GeolocationEvent.Failed(modelId=$modelId, status=$status)"
  }

  override fun toString(): String = "GeolocationEvent(modelId=$modelId, isSuccessful=$isSuccessful)"
}
