/*
 * Translates gRPC failures from the aida.io.grpc library into the studiobot Status and
 * StatusRuntimeException types. The extension function reads the exception's status and hands it
 * to toRpcStatus. toRpcStatus maps the code by name with one branch per gRPC code, so callers
 * never handle the transport's own status type.
 */
package com.android.studio.ml.aida

import aida.io.grpc.Status
import com.android.tools.idea.studiobot.StatusRuntimeException

/**
 * The original status description, which may be null, is passed along with the mapped status.
 */
fun aida.io.grpc.StatusRuntimeException.toRpcStatusRuntimeException() = StatusRuntimeException(toRpcStatus(this.status), this.status.description)

/**
 * Each gRPC code maps to the studiobot Status of the same name, for example DEADLINE_EXCEEDED to
 * DEADLINE_EXCEEDED.
 */
fun toRpcStatus(status: Status): com.android.tools.idea.studiobot.Status = when (status.code) {
  Status.Code.OK -> com.android.tools.idea.studiobot.Status.OK

  Status.Code.CANCELLED -> com.android.tools.idea.studiobot.Status.CANCELLED

  Status.Code.UNKNOWN -> com.android.tools.idea.studiobot.Status.UNKNOWN

  Status.Code.INVALID_ARGUMENT -> com.android.tools.idea.studiobot.Status.INVALID_ARGUMENT

  Status.Code.DEADLINE_EXCEEDED -> com.android.tools.idea.studiobot.Status.DEADLINE_EXCEEDED

  Status.Code.NOT_FOUND -> com.android.tools.idea.studiobot.Status.NOT_FOUND

  Status.Code.ALREADY_EXISTS -> com.android.tools.idea.studiobot.Status.ALREADY_EXISTS

  Status.Code.PERMISSION_DENIED -> com.android.tools.idea.studiobot.Status.PERMISSION_DENIED

  Status.Code.RESOURCE_EXHAUSTED -> com.android.tools.idea.studiobot.Status.RESOURCE_EXHAUSTED

  Status.Code.FAILED_PRECONDITION -> com.android.tools.idea.studiobot.Status.FAILED_PRECONDITION

  Status.Code.ABORTED -> com.android.tools.idea.studiobot.Status.ABORTED

  Status.Code.OUT_OF_RANGE -> com.android.tools.idea.studiobot.Status.OUT_OF_RANGE

  Status.Code.UNIMPLEMENTED -> com.android.tools.idea.studiobot.Status.UNIMPLEMENTED

  Status.Code.INTERNAL -> com.android.tools.idea.studiobot.Status.INTERNAL

  Status.Code.UNAVAILABLE -> com.android.tools.idea.studiobot.Status.UNAVAILABLE

  Status.Code.DATA_LOSS -> com.android.tools.idea.studiobot.Status.DATA_LOSS

  Status.Code.UNAUTHENTICATED -> com.android.tools.idea.studiobot.Status.UNAUTHENTICATED
  // A null code falls back to UNKNOWN, the same result as an explicit UNKNOWN code.
  null -> com.android.tools.idea.studiobot.Status.UNKNOWN
}
