/*
 * Reads and changes whether the cloudaicompanion API is enabled on the project stored in settings.
 * It calls the Service Usage REST endpoint directly through a google-http-client request factory
 * authorized with the signed-in user's credentials. Both calls turn non-2xx responses into
 * GoogleJsonResponseException themselves. Both throw IllegalStateException before any request when
 * no project is stored.
 */
package com.google.tools.intellij.aiplugin.enablement

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpRequestFactory
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.http.json.JsonHttpContent
import com.google.api.client.json.GenericJson
import com.google.api.client.json.JsonObjectParser
import com.google.api.client.json.gson.GsonFactory
import com.google.cloud.tools.intellij.service.ApiEndpointOverride
import com.google.tools.intellij.aiplugin.oauth.AiPluginLoginService
import com.google.tools.intellij.aiplugin.settings.AiPluginEndpointOverrideUrl
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Whether the assistant's API is enabled on the chosen cloud project, asked of the Service Usage API with the
 * user's credentials. Both calls block; run them off the UI thread.
 */
@Service
class AiPluginApiEnablementService {
  /**
   * Mirrors the state values the Service Usage API reports; names are matched exactly.
   */
  enum class ServiceState { STATE_UNSPECIFIED, DISABLED, ENABLED }

  companion object {
    const val API_SERVICE_NAME = "cloudaicompanion.googleapis.com"

    @JvmStatic fun getInstance(): AiPluginApiEnablementService = service()
  }

  private val jsonFactory = GsonFactory.getDefaultInstance()
  /**
   * The initializer runs for each request built, so every request gets credentials from the login
   * service and a Gson JSON parser.
   */
  private val requestFactory: HttpRequestFactory = NetHttpTransport().createRequestFactory {
    it.interceptor = AiPluginLoginService.getInstance().createCredentials()
    it.parser = JsonObjectParser(jsonFactory)
  }

  private fun serviceUrl(suffix: String = ""): GenericUrl {
    // Reads the settings value directly rather than CaicProjectService, so a tier-assigned project
    // is not used here.
    val projectId = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()?.takeIf { it.isNotBlank() }
      ?: throw IllegalStateException("No cloud project is selected")
    // Trailing slashes are trimmed from the root, so a root ending in '/' still gives a single '/'
    // before v1. A suffix such as ':enable' is appended right after the service name.
    val root = ApiEndpointOverride().getRootUrl(AiPluginEndpointOverrideUrl.SERVICE_USAGE)
    return GenericUrl("${root.trimEnd('/')}/v1/projects/$projectId/services/$API_SERVICE_NAME$suffix")
  }

  /** Throws [GoogleJsonResponseException] when the service refuses. */
  fun serviceState(): ServiceState {
    // execute is told not to throw, so the error body can be parsed into a
    // GoogleJsonResponseException carrying the service's details.
    val response = requestFactory.buildGetRequest(serviceUrl()).setThrowExceptionOnExecuteError(false).execute()
    if (!response.isSuccessStatusCode) throw GoogleJsonResponseException.from(jsonFactory, response)
    val state = response.parseAs(GenericJson::class.java)["state"] as? String
    // A missing or unknown state maps to STATE_UNSPECIFIED instead of failing.
    return ServiceState.entries.firstOrNull { it.name == state } ?: ServiceState.STATE_UNSPECIFIED
  }

  fun enableService() {
    // The enable call sends an empty JSON object as its body.
    val request = requestFactory.buildPostRequest(serviceUrl(":enable"), JsonHttpContent(jsonFactory, emptyMap<String, Any>()))
    val response = request.setThrowExceptionOnExecuteError(false).execute()
    // disconnect in finally releases the connection whether or not the status was a success.
    try {
      if (!response.isSuccessStatusCode) throw GoogleJsonResponseException.from(jsonFactory, response)
    } finally {
      response.disconnect()
    }
  }
}
