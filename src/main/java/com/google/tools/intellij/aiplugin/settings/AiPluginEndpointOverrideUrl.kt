package com.google.tools.intellij.aiplugin.settings

/** The back-end endpoints whose root URL a system property can override. */
enum class AiPluginEndpointOverrideUrl(val overrideProperty: String, val defaultRootUrl: String) {
  CLOUDCODE_PA("idea.aiplugin.integration.test.endpoint.override", "https://cloudcode-pa.googleapis.com/"),
  SERVICE_USAGE("idea.aiplugin.serviceusage.endpoint.override", "https://serviceusage.googleapis.com/"),
}
