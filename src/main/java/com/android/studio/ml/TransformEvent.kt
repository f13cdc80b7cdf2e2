/*
 * Defines the events a transform flow can report: a request, a successful response, the result
 * being shown, accepted or rejected, and an error. Every event carries a kind, a phase and an
 * optional session id, so events can be grouped by session. Because the interface is sealed, a
 * when over its six data classes can cover every case without an else branch.
 */
package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Duration

sealed interface TransformEvent {
  enum class Kind { DOCUMENT, CUSTOM }
  enum class Phase { INITIAL_TRANSFORM, REFINE, REGENERATE }
  val kind: Kind
  val phase: Phase
  /**
   * Defaults to null in every subtype, so an event built without one cannot be tied to a session.
   */
  val sessionId: String?

  data class Request(
    val file: VirtualFile,
    val selectedLength: Int,
    val contextLength: Int,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  /**
   * Only this event records latency.
   */
  data class SuccessResponse(
    val metadata: SmlMetadata,
    val latency: Duration,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformShown(
    val metadata: SmlMetadata,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformAccepted(
    val metadata: SmlMetadata,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  data class TransformRejected(
    val metadata: SmlMetadata,
    override val kind: Kind,
    override val phase: Phase,
    override val sessionId: String? = null,
  ) : TransformEvent

  enum class ErrorCause {
    EMPTY_RESPONSE,
    INVALID_FORMAT,
    BACKEND_ERROR,
    RUNTIME_EXCEPTION,
  }

  /**
   * Unlike the other response events, metadata is nullable here and statusCode defaults to null,
   * so an error can carry neither; exceptionClass is still required even for causes other than
   * RUNTIME_EXCEPTION.
   */
  data class ErrorResponse(
    val cause: ErrorCause,
    val exceptionClass: Class<out Throwable>,
    override val kind: Kind,
    val metadata: SmlMetadata?,
    override val phase: Phase,
    override val sessionId: String? = null,
    val statusCode: Int? = null,
  ) : TransformEvent
}
