package com.android.tools.idea.studiobot

/** A failed call to a model back end, with its [status] and an optional description. */
class StatusRuntimeException(val status: Status, message: String? = null) :
  RuntimeException(if (message == null) status.name else "${status.name}: $message")
