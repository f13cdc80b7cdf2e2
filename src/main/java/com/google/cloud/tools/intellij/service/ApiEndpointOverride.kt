package com.google.cloud.tools.intellij.service

import com.google.tools.intellij.aiplugin.settings.AiPluginEndpointOverrideUrl

/** Root URLs of the back-end services: a system property named by the endpoint overrides its default. */
class ApiEndpointOverride {
  fun getRootUrl(url: AiPluginEndpointOverrideUrl): String =
    System.getProperty(url.overrideProperty)?.takeIf { it.isNotBlank() } ?: url.defaultRootUrl
}
