package com.google.cloud.tools.intellij.analytics

import com.google.gson.Gson
import java.io.File
import java.nio.file.Paths

private const val METRICS_DIRECTORY = "metrics"
private const val LOCAL_METRICS_FILENAME = "metrics.log"
private const val UI_TEST_METRICS_FILENAME = "temp_ui_test_metrics.log"

// Returns the local metrics directory path.
private fun localMetricsDir() = Paths.get(System.getProperty("user.home"), "cloud-code-metrics").toString()

// Returns the metrics file's parent directory.
// If called in the Kokoro environment, it will return the metrics directory path in the Kokoro artifacts directory.
// Otherwise, it will return the local metrics directory path.
private fun getLocalMetricsFileParentDirectory(): String {
  // When KOKORO_ARTIFACTS_DIR is set, metrics go under its "metrics" subdirectory instead of the
  // home-based path.
  val kokoroDirectory = System.getenv("KOKORO_ARTIFACTS_DIR")
  return if(kokoroDirectory != null) Paths.get(kokoroDirectory, METRICS_DIRECTORY).toString() else
    Paths.get(localMetricsDir(), METRICS_DIRECTORY).toString()

}

// Returns the metrics file's location. It returns metrics file location based on the metrics file type.
// If called in the Kokoro environment, it will return the file location based on the artifacts directory of Kokoro.
// Returns the local metrics file location, if not called in the Kokoro environment.
fun getLocalMetricsFileLocation(metricsFileType: MetricsFileType) : File {
  val metricsFileName = when(metricsFileType) {
    MetricsFileType.LOCAL_TESTING -> LOCAL_METRICS_FILENAME
    MetricsFileType.UI_TEST -> UI_TEST_METRICS_FILENAME
  }

  // Directory and file are created up front so the path can be opened later; failures are
  // swallowed, so the returned File may not exist.
  return File(getLocalMetricsFileParentDirectory(), metricsFileName).apply {
    try {
      parentFile.mkdirs()
      // createNewFile leaves an existing file untouched, so earlier metrics are kept.
      createNewFile()
    } catch (e : Exception) {
      // Ignore exceptions
    }
  }
}

fun getLocalTestMetricsFileLocation(): File {
  return getLocalMetricsFileLocation(MetricsFileType.LOCAL_TESTING)
}

fun getUiTestMetricsFileLocation(): File {
  return getLocalMetricsFileLocation(MetricsFileType.UI_TEST)
}

/**
 * Reads and returns the metrics recorded in the UI test metrics file.
 *
 * Each line of the file is parsed as a metric; lines that cannot be parsed are skipped.
 */
fun getActualTestMetricsFromLocalFile(): List<MetricWithMetadata> {
  val metricList = mutableListOf<MetricWithMetadata>()
  val localMetricsFile = getUiTestMetricsFileLocation()
  localMetricsFile.forEachLine { metricString ->
    val metadata = try {
      // Gson returns null for a blank line and throws on malformed JSON; both cases are dropped.
      Gson().fromJson(metricString, MetricWithMetadata::class.java)
    } catch (e: Exception) {
      null
    }
    metadata?.let { metric -> metricList.add(metric) }
  }
  return metricList
}
