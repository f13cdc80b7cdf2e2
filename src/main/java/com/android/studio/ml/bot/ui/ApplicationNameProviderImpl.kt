/*
 * Reads the IDE's version name from ApplicationInfo at construction unless a name is passed in.
 */
package com.android.studio.ml.bot.ui

import com.intellij.openapi.application.ApplicationInfo
import org.jetbrains.annotations.Nls

internal data class ApplicationNameProviderImpl(
  @Nls override val applicationName: String = ApplicationInfo.getInstance().versionName
) : ApplicationNameProvider
