/*
 * Appends a plain-text record for each accepted citation to a log file, by default citations.log
 * in the caches folder of the IDE system path. The file is created when the service is constructed
 * and again whenever citationLogFile is assigned; if creation fails, the current project is
 * notified and the default path is tried instead. logCitations stamps one time for the whole
 * batch, cuts each cited span out of the content, formats it by citation kind and appends it;
 * write failures are logged and notified, not thrown.
 */
package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.min

@Service
class RecitationLogService {
    /**
     * The setter stores the value before calling createLogFile, which only creates a missing file,
     * so pointing at an existing file keeps its contents.
     */
    var citationLogFile: File = DEFAULT_CITATION_LOG_FILE_PATH.toFile()
        set(value) {
            logger.info("Setting citation log file to $value")
            field = value
            createLogFile()
        }

    private val logger = Logger.getInstance(RecitationLogService::class.java)

    companion object {
        fun getInstance(): RecitationLogService = service()
        
        const val DEFAULT_CITATION_LOG_FILENAME = "citations.log"
        val DEFAULT_CITATION_LOG_FILE_PATH: Path = Paths.get(PathManager.getSystemPath(), "caches", DEFAULT_CITATION_LOG_FILENAME)
    }

    /**
     * Initializers run in declaration order, so logger is already set when createLogFile runs here
     * and may log a failure.
     */
    init {
        createLogFile()
    }
    /**
     * Appends an entry to the citation log for each of the given citations.
     */
    fun logCitations(content: String, citations: List<Citation>, fileName: String) {
        // One timestamp is shared by every entry written in a single call.
        val timeNow = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        for (citation in citations) {
            // The citation's range is taken as offsets into content, not into the editor document.
            val citedText = getCitedTextFromSuggestion(content, citation.range.startOffset, citation.range.endOffset)
            val logMessage = buildLogMessage(
                citation, timeNow, citedText, fileName
            )
            logCitationToLogFile(logMessage)
        }
    }

    /**
     * Prompt citations are written as "prompt cited text", and web citations name their license,
     * or "an unknown license" when it is null or empty.
     */
    private fun buildLogMessage(
        citation: Citation,
        timeNow: String,
        citedText: String,
        fileName: String
    ) = when (citation) {
        is Citation.LocalFile -> "$timeNow: Accepted generated code with prompt cited text\n```\n$citedText\n```\n" +
                "from file: ${citation.filePath}\nTextDocument: $fileName\n\n"
        is Citation.RemoteRepository -> "$timeNow: Accepted generated code with prompt cited text\n```\n$citedText\n```\n" +
                "from '${citation.repositoryUrl}' file: ${citation.filePath}\nTextDocument: $fileName\n\n"
        is Citation.Web -> "$timeNow: Accepted generated code with cited text\n```\n${citedText}\n```\n" +
                "from '${citation.url}' with ${citation.license.takeIf { !it.isNullOrEmpty() } ?: "an unknown license"}\nTextDocument: $fileName\n\n"
    }

    /**
     * Both bounds are clamped so the substring cannot run past the content or invert. With content
     * length 10: range 12..15 gives 10..10, an empty string; range 3..20 gives 3..10.
     */
    private fun getCitedTextFromSuggestion(content: String, start: Int, end: Int): String {
        val endIndex = min(end, content.length)
        val startIndex = min(start, endIndex)
        return content.substring(startIndex, endIndex)
    }

    /**
     * A failed write is reported but does not stop the loop in logCitations, so later citations
     * are still attempted.
     */
    private fun logCitationToLogFile(content: String) {
        try {
            citationLogFile.appendText(content)
        } catch (e: Exception) {
            logger.error("Failed to log citation to $citationLogFile", e)
            notifyFailure(
                SmlIjBundle.message("ai.plugin.settings.recitation.notification.fail.log.message", citationLogFile.path, e.message.toString())
            )
        }
    }

    private fun notifyFailure(message: String) {
        // With no current project, the failure appears only in the IDE log.
        getCurrentProject()?.let { project ->
            NotificationGroupManager.getInstance()
                .getNotificationGroup("com.google.tools.intellij.aiplugin.recitation").createNotification(
                    SmlIjBundle.message("ai.plugin.settings.recitation.notification.title"),
                    message,
                    NotificationType.ERROR
                ).notify(project)
        }
    }

    /**
     * An existing file is left alone; only a missing one is created, together with its parent
     * directories.
     */
    private fun createLogFile() {
        if (!citationLogFile.exists()) {
            try {
                citationLogFile.parentFile.mkdirs()
                citationLogFile.createNewFile()
            } catch (e: Exception) {
                logger.error("Failed to create citation log file $citationLogFile", e)
                notifyFailure(
                    SmlIjBundle.message("ai.plugin.settings.recitation.notification.fail.create.log.message", citationLogFile.path, e.message.toString())
                )
                // This assignment goes through the setter, so creation is retried at the default
                // path, unless it has just failed there.
                if (citationLogFile != DEFAULT_CITATION_LOG_FILE_PATH.toFile()) citationLogFile = DEFAULT_CITATION_LOG_FILE_PATH.toFile()
            }
        }
    }
}
