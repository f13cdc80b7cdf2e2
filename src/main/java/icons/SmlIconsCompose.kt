/*
 * Gathers Jewel icon keys for Compose UI, each one naming an SVG resource path. Every key passes
 * the same path for both path arguments of IntelliJIconKey, so a single image serves both the old
 * and the new IDE look. Each key also passes SmlIconsCompose's class, so the resource is looked up
 * through that class's loader. The keys are plain vals, built once when the object is first
 * accessed.
 */
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

internal object SmlIconsCompose {
    /**
     * AddDependency reuses the gradleNavigate image rather than a file named after the key.
     */
    val AddDependency = IntelliJIconKey("icons/gradleNavigate.svg", "icons/gradleNavigate.svg", SmlIconsCompose::class.java)

    val ArrowRight = IntelliJIconKey("icons/arrow-right.svg", "icons/arrow-right.svg", SmlIconsCompose::class.java)

    val AskStudioBot = IntelliJIconKey("icons/ask-studio-bot.svg", "icons/ask-studio-bot.svg", SmlIconsCompose::class.java)

    val BotAvatar = IntelliJIconKey("icons/bot-avatar.svg", "icons/bot-avatar.svg", SmlIconsCompose::class.java)

    val BotAvatarLarge = IntelliJIconKey("icons/bot-avatar-large.svg", "icons/bot-avatar-large.svg", SmlIconsCompose::class.java)

    val BotToolWindow = IntelliJIconKey("icons/bot-toolwindow.svg", "icons/bot-toolwindow.svg", SmlIconsCompose::class.java)

    val Citations = IntelliJIconKey("icons/citations.svg", "icons/citations.svg", SmlIconsCompose::class.java)

    val DefaultAvatar = IntelliJIconKey("icons/user-profile-active.svg", "icons/user-profile-active.svg", SmlIconsCompose::class.java)

    val Dislike = IntelliJIconKey("icons/dislike.svg", "icons/dislike.svg", SmlIconsCompose::class.java)

    /**
     * Dismiss is the only top-level key whose path sits under actions/ instead of icons/.
     */
    val Dismiss = IntelliJIconKey("actions/close.svg", "actions/close.svg", SmlIconsCompose::class.java)

    val Error = IntelliJIconKey("icons/error.svg", "icons/error.svg", SmlIconsCompose::class.java)

    val ErrorOutline = IntelliJIconKey("icons/errorOutline.svg", "icons/errorOutline.svg", SmlIconsCompose::class.java)

    val Like = IntelliJIconKey("icons/like.svg", "icons/like.svg", SmlIconsCompose::class.java)

    val Logo = IntelliJIconKey("icons/logo.svg", "icons/logo.svg", SmlIconsCompose::class.java)

    val PreviewBadge = IntelliJIconKey("icons/previewBadge.svg", "icons/previewBadge.svg", SmlIconsCompose::class.java)

    val SendFeedback = IntelliJIconKey("icons/send-feedback.svg", "icons/send-feedback.svg", SmlIconsCompose::class.java)

    val Success = IntelliJIconKey("icons/success.svg", "icons/success.svg", SmlIconsCompose::class.java)

    val Warning = IntelliJIconKey("icons/warning.svg", "icons/warning.svg", SmlIconsCompose::class.java)

    /**
     * Groups the four status bar states; unlike the keys above, these paths begin with a slash.
     */
    object StatusBar {
        val Active = IntelliJIconKey("/icons/status-bar-active.svg", "/icons/status-bar-active.svg", SmlIconsCompose::class.java)

        val Inactive = IntelliJIconKey("/icons/status-bar-inactive.svg", "/icons/status-bar-inactive.svg", SmlIconsCompose::class.java)

        val Ignored = IntelliJIconKey("/icons/status-bar-ignored.svg", "/icons/status-bar-ignored.svg", SmlIconsCompose::class.java)

        val Offline = IntelliJIconKey("/icons/status-bar-offline.svg", "/icons/status-bar-offline.svg", SmlIconsCompose::class.java)
    }
}
