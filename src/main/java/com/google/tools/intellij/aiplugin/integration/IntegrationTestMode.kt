package com.google.tools.intellij.aiplugin.integration

import com.google.tools.intellij.aiplugin.settings.AiPluginEndpointOverrideUrl

/** True when a run points the back end at a test endpoint through the override property. */
fun isIntegrationTestMode(): Boolean = !System.getProperty(AiPluginEndpointOverrideUrl.CLOUDCODE_PA.overrideProperty).isNullOrBlank()
