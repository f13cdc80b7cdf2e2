package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.android.studio.ml.util.Blob
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** A request to change code with the model. */
sealed class TransformRequest(val fileContexts: List<FileContext>) {
  /** When the request was made; results measure their events from here. */
  val creationTimeMark: TimeMark = TimeSource.Monotonic.markNow()

  /**
   * The user's own instruction [query] (or a [slashCommand]) for the code in [fileContexts], with an
   * optional extra input [image] (kept as [blob]).
   */
  class CustomTransform(
    val query: String,
    fileContexts: List<FileContext>,
    image: Blob? = null,
    val slashCommand: TransformSlashCommand? = null,
  ) : TransformRequest(fileContexts) {
    /** The extra input sent with the query, such as a rendered preview image. */
    val blob: Blob? = image
  }

  /** Write the documentation comment of the element [target]. */
  class DocumentElement(
    val target: SmartPsiElementPointer<out PsiElement>,
    fileContexts: List<FileContext>,
  ) : TransformRequest(fileContexts)
}
