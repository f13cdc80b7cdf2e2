package com.android.studio.ml.bot.ui

import org.jetbrains.annotations.Nls

/** Provides the IDE's version name. */
interface ApplicationNameProvider {
  /** The application's version name. */
  @get:Nls val applicationName: String

  companion object {
    /**
     * NONE skips locking, so concurrent first access may create more than one instance.
     */
    val instance: ApplicationNameProvider by lazy(LazyThreadSafetyMode.NONE) { ApplicationNameProviderImpl() }
  }
}
