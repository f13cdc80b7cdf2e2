/*
 * Holds the plugin's UI icons as JvmField constants, each loaded through IconLoader from an SVG
 * resource under /icons against the declaring class. The nested StatusBar object groups the status
 * bar's active, inactive, ignored and offline images.
 */
package icons

import com.intellij.openapi.util.IconLoader
import kotlin.jvm.JvmField

object SmlIcons {
  @JvmField val BotToolWindow = IconLoader.getIcon("/icons/bot-toolwindow.svg", SmlIcons::class.java)
  @JvmField val Like = IconLoader.getIcon("/icons/like.svg", SmlIcons::class.java)
  @JvmField val Dislike = IconLoader.getIcon("/icons/dislike.svg", SmlIcons::class.java)
  @JvmField val ArrowRight = IconLoader.getIcon("/icons/arrow-right.svg", SmlIcons::class.java)
  @JvmField val Success = IconLoader.getIcon("/icons/success.svg", SmlIcons::class.java)
  @JvmField val Error = IconLoader.getIcon("/icons/error.svg", SmlIcons::class.java)
  @JvmField val ErrorOutline = IconLoader.getIcon("/icons/errorOutline.svg", SmlIcons::class.java)
  @JvmField val Warning = IconLoader.getIcon("/icons/warning.svg", SmlIcons::class.java)
  /**
   * Field name and file differ: the default avatar reuses the active user-profile image.
   */
  @JvmField val DefaultAvatar = IconLoader.getIcon("/icons/user-profile-active.svg", SmlIcons::class.java)
  @JvmField val BotAvatar = IconLoader.getIcon("/icons/bot-avatar.svg", SmlIcons::class.java)
  @JvmField val BotAvatarLarge = IconLoader.getIcon("/icons/bot-avatar-large.svg", SmlIcons::class.java)
  @JvmField val AskStudioBot = IconLoader.getIcon("/icons/ask-studio-bot.svg", SmlIcons::class.java)
  @JvmField val Logo = IconLoader.getIcon("/icons/logo.svg", SmlIcons::class.java)
  @JvmField val Citations = IconLoader.getIcon("/icons/citations.svg", SmlIcons::class.java)
  /**
   * Distinct from Citations: this one loads the codebase-references image.
   */
  @JvmField val PromptCitations = IconLoader.getIcon("/icons/codebase-references.svg", SmlIcons::class.java)
  /**
   * AddDependency is drawn with the Gradle navigation image rather than a file of its own.
   */
  @JvmField val AddDependency = IconLoader.getIcon("/icons/gradleNavigate.svg", SmlIcons::class.java)
  @JvmField val Send = IconLoader.getIcon("/icons/send.svg", SmlIcons::class.java)
  @JvmField val DiffEditor = IconLoader.getIcon("/icons/diff-editor.svg", SmlIcons::class.java)
  @JvmField val SendFeedback = IconLoader.getIcon("/icons/send-feedback.svg", SmlIcons::class.java)
  /**
   * Named in camel case like errorOutline and gradleNavigate, unlike the hyphenated files.
   */
  @JvmField val PreviewBadge = IconLoader.getIcon("/icons/previewBadge.svg", SmlIcons::class.java)

  /**
   * Icons for the status bar's four states, loaded against this nested object's class.
   */
  object StatusBar {
    @JvmField val Active = IconLoader.getIcon("/icons/status-bar-active.svg", SmlIcons.StatusBar::class.java)
    @JvmField val Inactive = IconLoader.getIcon("/icons/status-bar-inactive.svg", SmlIcons.StatusBar::class.java)
    @JvmField val Ignored = IconLoader.getIcon("/icons/status-bar-ignored.svg", SmlIcons.StatusBar::class.java)
    @JvmField val Offline = IconLoader.getIcon("/icons/status-bar-offline.svg", SmlIcons.StatusBar::class.java)
  }
}
