package com.android.tools.idea.studiobot

/** The status of a call to a model back end; the codes and numbers of the gRPC status codes. */
enum class Status(val value: Int) {
  OK(0),
  CANCELLED(1),
  UNKNOWN(2),
  INVALID_ARGUMENT(3),
  DEADLINE_EXCEEDED(4),
  NOT_FOUND(5),
  ALREADY_EXISTS(6),
  PERMISSION_DENIED(7),
  RESOURCE_EXHAUSTED(8),
  FAILED_PRECONDITION(9),
  ABORTED(10),
  OUT_OF_RANGE(11),
  UNIMPLEMENTED(12),
  INTERNAL(13),
  UNAVAILABLE(14),
  DATA_LOSS(15),
  UNAUTHENTICATED(16),
}

/** The HTTP status code that corresponds to this status, as HTTP/JSON gateways map them. */
fun Status.toHttpStatusCode(): Int =
  when (this) {
    Status.OK -> 200
    Status.CANCELLED -> 499
    Status.UNKNOWN,
    Status.INTERNAL,
    Status.DATA_LOSS -> 500
    Status.INVALID_ARGUMENT,
    Status.FAILED_PRECONDITION,
    Status.OUT_OF_RANGE -> 400
    Status.DEADLINE_EXCEEDED -> 504
    Status.NOT_FOUND -> 404
    Status.ALREADY_EXISTS,
    Status.ABORTED -> 409
    Status.PERMISSION_DENIED -> 403
    Status.RESOURCE_EXHAUSTED -> 429
    Status.UNIMPLEMENTED -> 501
    Status.UNAVAILABLE -> 503
    Status.UNAUTHENTICATED -> 401
  }
