package com.android.studio.ml.aida.transform

import com.android.studio.ml.SmlMetadata

/**
 * Represents a response that is considered erroneous or useless.
 */
sealed class TransformError private constructor(val smlMetadata: SmlMetadata?) : IllegalArgumentException() {
  /** Represents a response with no contents. */
  class EmptyResponse() : TransformError(null)

  /** Represents a response generated in an invalid format. */
  class InvalidFormat(smlMetadata: SmlMetadata) : TransformError(smlMetadata)
}
