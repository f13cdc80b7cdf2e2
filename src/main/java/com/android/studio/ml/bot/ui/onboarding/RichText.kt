package com.android.studio.ml.bot.ui.onboarding

/** Marks which markup a string holds, for readers and inspections; no effect at run time. */
object RichText {
  /** The string is HTML. */
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER,
          AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD, AnnotationTarget.TYPE)
  @Retention(AnnotationRetention.SOURCE)
  annotation class Html

  /** The string is Markdown. */
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER,
          AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD, AnnotationTarget.TYPE)
  @Retention(AnnotationRetention.SOURCE)
  annotation class Markdown
}
