package com.google.cloud.tools.intellij.feedback

import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.util.SystemInfo
import java.io.IOException
import java.net.HttpURLConnection
import org.apache.http.entity.mime.MultipartEntityBuilder

/**
 * This class supports the filing of crashes and exceptions to the crash portal.
 * The POST to the crash portal endpoint must be multipart encoded with options
 * generated from the Throwable and the IDE application context.
 *
 * The plugin version is submitted in the version request parameter.
 */
abstract class CrashReportServiceBase {

  companion object {
    private const val URL_TEMPLATE = "%s?product=%s&version=%s"
    private const val CRASH_URL = "https://clients2.google.com/cr/report"

    private const val CONTENT_TYPE_TMPL = "multipart/form-data; boundary=%s"

    private const val separator = "\n\tat "

    // This message must be removed to avoid inadvertently sending
    // potentially PII data as a stack trace exception string
    private const val REDACTED = "[MESSAGE REDACTED]"
  }

  abstract fun getPluginVersionString(): String

  abstract fun getProductString(): String

  abstract fun getExperimentIds(): List<Int>

  abstract fun getExperimentFlags(): String

  /**
   * To avoid PII, exclude all of the non-deterministic sections of the stack trace, including
   * the exception message for each and every element from the trace.
   *
   * @param connectionFactory the factory used to open the HTTP connection
   */
  @Throws(IOException::class)
  fun submitCrashReport(
    connectionFactory: HttpConnectionFactory = ProxyHttpConnectionFactory(),
    throwable: Throwable,
    errorDescription: String
  ) {
    val clientVersion: String = getPluginVersionString()
    val product: String = getProductString()
    val applicationInfo: ApplicationInfoEx = ApplicationInfoEx.getInstanceEx()
    val url: String = String.format(URL_TEMPLATE, CRASH_URL, product, clientVersion)
    val stackTraceString: String = assemblePIISafeStackTrace(throwable)

    // Must match the boundary in the Content-Type header set below, or the server cannot split the
    // parts.
    val boundary = "---------------------------1234567890"
    val builder: MultipartEntityBuilder = MultipartEntityBuilder.create()
    builder.setBoundary(boundary)
    builder.addTextBody("product", product)
    builder.addTextBody("version", clientVersion)
    builder.addTextBody("comments", errorDescription)
    builder.addTextBody("os_name", SystemInfo.OS_NAME)
    builder.addTextBody("os_version", SystemInfo.OS_VERSION)
    builder.addTextBody("os_arch", SystemInfo.OS_ARCH)
    builder.addTextBody("ide_flavor", applicationInfo.versionName)
    builder.addTextBody("ide_version_major", applicationInfo.majorVersion)
    builder.addTextBody("ide_version_minor", applicationInfo.minorVersion)
    builder.addTextBody("exception_info", stackTraceString)
    // List.toString renders ids as e.g. "[1, 2]".
    builder.addTextBody("experiment_ids", getExperimentIds().toString())
    builder.addTextBody("experiment_flags", getExperimentFlags())

    val connection: HttpURLConnection = connectionFactory.openHttpConnection(url)

    with (connection) {
      connectTimeout = 2000
      doOutput = true
      readTimeout = 10000
      requestMethod = "POST"
      setRequestProperty("key", "YOUR_API_KEY")
    }
    // Headers must be set before outputStream is opened; HttpURLConnection rejects them once
    // connected.
    connection.setRequestProperty("Content-Type", String.format(CONTENT_TYPE_TMPL, boundary))

    // Writing the body sends the request; responseCode then waits for the reply, bounded by
    // readTimeout.
    connection.outputStream.use { stream -> builder.build().writeTo(stream) }

    val code = connection.responseCode
    // Any status other than 200, including other 2xx codes, is treated as failure.
    if (code != HttpURLConnection.HTTP_OK) {
      throw RuntimeException("Error submitting feedback: Expected HTTP_OK (200), obtained $code")
    }
  }

  /** Builds the stack trace, including causes, with the exception messages removed. */
  @VisibleForTesting
  fun assemblePIISafeStackTrace(throwable: Throwable): String {
    val stackTraceElements = throwable.stackTrace
    var stackTraceString = ""

    // A throwable with no stack frames yields an empty string, and its causes are omitted as well.
    if (!stackTraceElements.isEmpty()) {
      stackTraceString = getStackTraceString(throwable)
      stackTraceString += assembleCause(throwable.cause)
    }
    return stackTraceString
  }

  private fun assembleCause(throwable: Throwable?): String {
    if (throwable == null) {
      return ""
    }
    // Adds one "Caused by:" block per level of the cause chain, ending at a null cause.
    var cause = "\nCaused by: " + getStackTraceString(throwable)
    cause += assembleCause(throwable.cause)
    return cause
  }

  private fun getStackTraceString(throwable: Throwable): String {
    // Only the class name is kept and the message is replaced, e.g. "java.io.IOException: [MESSAGE
    // REDACTED]\n\tat a.B.c(B.java:1)".
    return throwable.javaClass.canonicalName + ": $REDACTED\n\tat " +
      throwable.stackTrace.joinToString(separator = separator) { it.toString() }
  }
}
