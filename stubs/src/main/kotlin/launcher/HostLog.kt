// Stand-in for the IDE's log (host, not served): the core's default logger drops info messages, the IDE writes them to
// idea.log. These loggers write info messages to log/idea.log beside the host's config folder and otherwise act as the core's.
package launcher

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.DefaultLogger
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime

object HostLog : Logger.Factory {
  val file: Path get() = Path.of(PathManager.getConfigPath()).resolveSibling("log").resolve("idea.log")

  override fun getLoggerInstance(category: String): Logger = object : DefaultLogger(category) {
    override fun info(message: String?, t: Throwable?) = write("INFO - $category - $message" + (t?.let { "\n" + it.stackTraceToString() } ?: ""))
  }

  @Synchronized
  private fun write(line: String) {
    Files.createDirectories(file.parent)
    Files.writeString(file, "${LocalDateTime.now()} $line\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }
}
