package com.google.tools.intellij.aiplugin.util

import com.android.tools.idea.studiobot.Status
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.intellij.openapi.project.Project

/** The gRPC-style status of an error response: its "status" field, else the one its HTTP code maps to. */
fun GoogleJsonResponseException.status(): Status {
  val named = (details?.get("status") as? String)?.let { s -> Status.entries.firstOrNull { it.name == s } }
  return named ?: HttpCodeToGrpcStatusMapper.map(statusCode)
}

/** The intent the server detected in a refused request, from the "detectedIntent" of its error details. */
fun GoogleJsonResponseException.getDetectedIntent(): String? =
  details?.details?.firstNotNullOfOrNull { d -> ((d["detectedIntent"] as? Map<*, *>)?.get("label") ?: d["detectedIntent"]) as? String }

/** The message of an error response, or of the exception when the response has none. */
fun getMessage(e: GoogleJsonResponseException): String? = e.details?.message ?: e.message

/** The project of the active window. */
val currentProject: Project?
  get() = getCurrentProject()

/** Maps HTTP status codes to the gRPC statuses that HTTP/JSON gateways map them from. */
object HttpCodeToGrpcStatusMapper {
  fun map(httpStatusCode: Int): Status =
    when (httpStatusCode) {
      in 200..299 -> Status.OK
      400 -> Status.INVALID_ARGUMENT
      401 -> Status.UNAUTHENTICATED
      403 -> Status.PERMISSION_DENIED
      404 -> Status.NOT_FOUND
      409 -> Status.ABORTED
      429 -> Status.RESOURCE_EXHAUSTED
      499 -> Status.CANCELLED
      501 -> Status.UNIMPLEMENTED
      503 -> Status.UNAVAILABLE
      504 -> Status.DEADLINE_EXCEEDED
      in 500..599 -> Status.INTERNAL
      else -> Status.UNKNOWN
    }
}
