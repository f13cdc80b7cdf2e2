/*
 * Resolves the colors and sizes that Studio Bot's chat timeline, banners, tag buttons and
 * onboarding box draw with, reading them from the IDE's UI theme. Each entry reads its theme key
 * again every time it is used and falls back to a hard-coded default when the theme lacks that
 * key, so values follow theme switches instead of being fixed when the class loads. A color passes
 * through two private helpers: the entry's own theme key is tried first, then one palette key
 * picked by whether the current theme is light, and last a pair of packed light and dark ints.
 * Metrics are property getters over JBUI lookups, with the default given beside each key.
 */
package com.android.studio.ml.bot.ui

import com.intellij.ui.JBColor
import com.intellij.ui.NewUI
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Color

/** Holds the styling constants for Studio Bot. */
object StudioBotUi {
  /**
   * This is a getter, not a stored value, so every color lookup checks again whether the new UI is
   * on; nothing here caches the answer.
   */
  private val isNewUi
    get() = NewUI.isEnabled()
  /**
   * This is also re-read on every access, so namedColor picks its light or dark palette key from
   * the theme in force at that call, and a theme switch shows up at the next lookup.
   */
  private val isLightTheme
    get() = JBColor.isBright()

  /**
   * Every color entry below is a lambda of type () -> Color, not a Color, so callers must invoke
   * it, as in Colors.Timeline.background(), and each call redoes the whole lookup.
   * getFromThemeOrFallback tries the entry's key, and if that is absent it uses the value
   * namedColor built: one palette key chosen by isLightTheme, else a JBColor made from the two
   * ints. No call in this object passes oldUIFallback, so the new-UI check currently yields the
   * same fallback either way.
   */
  object Colors {
    /**
     * Creates an a color which can differ between light and dark theme based on the theme that is
     * set.
     *
     * @param lightThemeName key name of lightThemeFallback in [ColorPalette]
     * @param darkThemeName key name of darkThemeFallback in [ColorPalette]
     */
    private fun namedColor(
      lightThemeName: String,
      darkThemeName: String = lightThemeName,
      lightThemeFallback: Int,
      darkThemeFallback: Int = lightThemeFallback,
    ): Color =
      JBColor.get(
        if (isLightTheme) lightThemeName else darkThemeName,
        JBColor(lightThemeFallback, darkThemeFallback),
      )

    /**
     * Looks up the theme property, otherwise uses the fallback color.
     *
     * When new UI is used it takes [fallback] otherwise [oldUIFallback].
     */
    private fun getFromThemeOrFallback(propertyName: String, fallback: Color, oldUIFallback: Color = fallback): Color =
      JBColor.get(propertyName, if (isNewUi) fallback else oldUIFallback)

    // The key strings are the contract with theme files, and they do not always mirror this
    // nesting: QueryBar below sits under Timeline but reads "QueryBar.background" and
    // "QueryBar.borderColor", with no Timeline prefix.
    object Timeline {
      // In calls like this one, the positional argument after the named lightThemeName fills
      // darkThemeName. Here a light theme asks for Gray12 and a dark theme for Gray2, and the ints
      // are used only when the palette key is missing too.
      val background = {
        getFromThemeOrFallback(
          propertyName = "Timeline.background",
          fallback = namedColor(lightThemeName = "ColorPalette.Gray12", "ColorPalette.Gray2", lightThemeFallback = -1315600, darkThemeFallback = -13947600),
        )
      }

      object Message {
        object BotResponse {
          /**
           * A theme that defines this key overrides everything in the fallback, so editing the
           * palette names or ints here changes only the default look.
           */
          val background = {
            getFromThemeOrFallback(
              propertyName = "Timeline.Message.BotResponse.background",
              fallback = namedColor(lightThemeName = "ColorPalette.Gray14", "ColorPalette.Gray1", lightThemeFallback = -1, darkThemeFallback = -14803166),
            )
          }

          object VerifiedResponse {
            val background = {
              getFromThemeOrFallback(
                propertyName = "Timeline.Message.BotResponse.VerifiedResponse.background",
                fallback = namedColor(lightThemeName = "ColorPalette.Gray12", "ColorPalette.Gray3", lightThemeFallback = -1315600, darkThemeFallback = -13026496),
              )
            }
          }

          /**
           * Citations and UserQuery read different keys but carry identical palette names and
           * ints, so they look alike unless a theme sets one of the two keys.
           */
          object Citations {
            val background = {
              getFromThemeOrFallback(
                propertyName = "Timeline.Message.BotResponse.Citations.background",
                fallback = namedColor(lightThemeName = "ColorPalette.Gray13", "ColorPalette.Gray2", lightThemeFallback = -526086, darkThemeFallback = -13947600),
              )
            }
          }
        }

        object UserQuery {
          val background = {
            getFromThemeOrFallback(
              propertyName = "Timeline.Message.UserQuery.background",
              fallback = namedColor(lightThemeName = "ColorPalette.Gray13", "ColorPalette.Gray2", lightThemeFallback = -526086, darkThemeFallback = -13947600),
            )
          }
        }
      }

      object Chunk {
        /**
         * darkThemeName is omitted, so it defaults to lightThemeName and "Label.foreground" is
         * looked up in both themes; only the int fallbacks differ between light and dark.
         */
        val foreground = {
          getFromThemeOrFallback(
            propertyName = "Timeline.Chunk.foreground",
            fallback = namedColor(lightThemeName = "Label.foreground", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }

        /**
         * The Kotlin name codeChunkBorder maps to a key ending in codeChunkBorderColor, so search
         * by the key string, not the property name, when matching theme files.
         */
        val codeChunkBorder = {
          getFromThemeOrFallback(
            propertyName = "Timeline.Chunk.codeChunkBorderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray12", "ColorPalette.Gray2", lightThemeFallback = -1315600, darkThemeFallback = -13947600),
          )
        }
      }

      object QueryBar {
        val background = {
          getFromThemeOrFallback(
            propertyName = "QueryBar.background", fallback = namedColor(lightThemeName = "ColorPalette.Gray14", "ColorPalette.Gray1", lightThemeFallback = -1, darkThemeFallback = -14803166),
          )
        }

        /**
         * As with every border entry in Colors, the property is named border but the key ends in
         * borderColor.
         */
        val border = {
          getFromThemeOrFallback(
            propertyName = "QueryBar.borderColor", fallback = namedColor(lightThemeName = "ColorPalette.Gray11", "ColorPalette.Gray3", lightThemeFallback = -2104859, darkThemeFallback = -13026496),
          )
        }
      }

      object LinkLabel {
        val background = {
          getFromThemeOrFallback(
            propertyName = "Timeline.LinkLabel.background", fallback = namedColor(lightThemeName = "ColorPalette.Blue12", "ColorPalette.Blue1", lightThemeFallback = -1182721, darkThemeFallback = -14339507),
          )
        }

        val foreground = {
          getFromThemeOrFallback(
            propertyName = "Timeline.LinkLabel.foreground", fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }

        /**
         * LinkLabel's border shares the Blue4/Blue8 palette pair and its ints with EmptyState and
         * Onboarding.Box borders.
         */
        val borderColor= {
          getFromThemeOrFallback(
            propertyName = "Timeline.LinkLabel.borderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Blue4", "ColorPalette.Blue8", lightThemeFallback = -13273872, darkThemeFallback = -11236617)
          )
        }
      }

      object EmptyState {
        val background = {
          getFromThemeOrFallback(
            propertyName = "Timeline.EmptyState.background", fallback = namedColor(lightThemeName = "ColorPalette.Gray14", "ColorPalette.Gray1", lightThemeFallback = -1, darkThemeFallback = -14803166),
          )
        }

        val border = {
          getFromThemeOrFallback(
            propertyName = "Timeline.EmptyState.borderColor", fallback = namedColor(lightThemeName = "ColorPalette.Blue4", "ColorPalette.Blue8", lightThemeFallback = -13273872, darkThemeFallback = -11236617),
          )
        }
      }
    }

    // Info, Notice, Error and Warning each define a background, foreground and border. All four
    // foregrounds use the same Gray1/Gray12 pair and ints, so by default the banner kinds differ
    // only in background and border.
    object BannerPanel {
      object Info {
        val background = {
          getFromThemeOrFallback(
            propertyName = "Banner.Info.background", fallback = namedColor(lightThemeName = "ColorPalette.Gray13", "ColorPalette.Gray2", lightThemeFallback = -526086, darkThemeFallback = -13947600),
          )
        }
        val foreground = {
          getFromThemeOrFallback(
            propertyName = "Banner.Info.foreground",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }
        val border = {
          getFromThemeOrFallback(
            propertyName = "Banner.Info.borderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray11", "ColorPalette.Gray3", lightThemeFallback = -2104859, darkThemeFallback = -13026496),
          )
        }
      }

      object Notice {
        /**
         * Only this entry states its type, () -> Color; the others infer that same type from their
         * lambdas, so callers use both kinds the same way.
         */
        val background: () -> Color = {
          getFromThemeOrFallback(
            propertyName = "Banner.Notice.background", fallback = namedColor(lightThemeName = "ColorPalette.Purple9", "ColorPalette.Purple1", lightThemeFallback = -659969, darkThemeFallback = -13686474),
          )
        }
        val foreground = {
          getFromThemeOrFallback(
            propertyName = "Banner.Notice.foreground",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }
        val border = {
          getFromThemeOrFallback(
            propertyName = "Banner.Notice.borderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Purple4", "ColorPalette.Purple7", lightThemeFallback = -8172048, darkThemeFallback = -6989088),
          )
        }
      }

      object Error {
        val background = {
          getFromThemeOrFallback(
            propertyName = "Banner.Error.background",
            fallback = namedColor(lightThemeName = "ColorPalette.Red11", "ColorPalette.Red1", lightThemeFallback = -3341, darkThemeFallback = -12572375),
          )
        }
        val foreground =  {
          getFromThemeOrFallback(
            propertyName = "Banner.Error.foreground",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }
        val border = {
          getFromThemeOrFallback(
            propertyName = "Banner.Error.borderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Red4", "ColorPalette.Red6", lightThemeFallback = -2409653, darkThemeFallback = -4368553),
          )
        }
      }

      object Warning {
        val background = {
          getFromThemeOrFallback(
            propertyName = "Banner.Warning.background",
            fallback = namedColor(lightThemeName = "ColorPalette.Yellow10", "ColorPalette.Yellow1", lightThemeFallback = -1301, darkThemeFallback = -12766685),
          )
        }
        val foreground =  {
          getFromThemeOrFallback(
            propertyName = "Banner.Warning.foreground",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }
        val border = {
          getFromThemeOrFallback(
            propertyName = "Banner.Warning.borderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Yellow2", "ColorPalette.Yellow6", lightThemeFallback = -4031228, darkThemeFallback = -2707880),
          )
        }
      }
    }

    // These colors go with Metrics.TagActionButton.strokeWidth, which reads the matching
    // "TagActionButton.borderWidth" key.
    object TagActionButton {
      val background = {
        getFromThemeOrFallback(
          propertyName = "TagActionButton.background",
          fallback = namedColor(lightThemeName = "ColorPalette.Gray13", "ColorPalette.Gray2", lightThemeFallback = -526086, darkThemeFallback = -13947600),
        )
      }
      val foreground = {
        getFromThemeOrFallback(
          propertyName = "TagActionButton.foreground",
          fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
        )
      }
      val border = {
        getFromThemeOrFallback(
          propertyName = "TagActionButton.borderColor",
          fallback = namedColor(lightThemeName = "ColorPalette.Gray9", "ColorPalette.Gray5", lightThemeFallback = -3552042, darkThemeFallback = -11644585),
        )
      }
    }

    // These colors go with Metrics.Onboarding.Box, which gives the same box its stroke width,
    // corner radius and insets.
    object Onboarding {
      object Box {
        val background = {
          getFromThemeOrFallback(
            propertyName = "Onboarding.Box.background",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray14", "ColorPalette.Gray1", lightThemeFallback = -1, darkThemeFallback = -14803166),
          )
        }
        val foreground = {
          getFromThemeOrFallback(
            propertyName = "Onboarding.Box.foreground",
            fallback = namedColor(lightThemeName = "ColorPalette.Gray1", "ColorPalette.Gray12", lightThemeFallback = -16777216, darkThemeFallback = -2104859),
          )
        }
        val border = {
          getFromThemeOrFallback(
            propertyName = "Onboarding.Box.borderColor",
            fallback = namedColor(lightThemeName = "ColorPalette.Blue4", "ColorPalette.Blue8", lightThemeFallback = -13273872, darkThemeFallback = -11236617),
          )
        }
      }
    }
  }

  /**
   * Unlike the colors, metrics are plain getters, so callers read them as properties without
   * invoking anything. Each read still goes to JBUI and returns the theme's value, or the default
   * written beside the key.
   */
  object Metrics {
    object Timeline {
      val messageGap: Int
        get() = JBUI.getInt("Timeline.messageGap", 8)

      object QueryBar {
        val insets: JBInsets
          get() =
            JBUI.insets("QueryBar.insets", JBInsets.create(8, 8))

        // This uses the four-argument JBInsets constructor in AWT order top, left, bottom, right,
        // so the default is top 8, left 12, bottom 0, right 12 and gives no bottom margin. The
        // insets above use the two-argument create form instead.
        val margins: JBInsets
          get() = JBUI.insets("QueryBar.queryBarMargins", JBInsets(8, 12, 0, 12))

        val cornerRadius: Float
          get() = JBUI.getFloat("QueryBar.cornerRadius", 4.0F)

        // The stroke widths in this file are Int, while the corner radii are Float.
        val strokeWidth: Int
          get() = JBUI.getInt("QueryBar.borderWidth", 1)

        val textToolbarGapHeight: Int
          get() = JBUI.getInt("QueryBar.textToolbarGapHeight", 4)
      }

      object ExperimentalNotice {
        val insets: JBInsets
          get() =
            JBUI.insets("ExperimentalNotice.insets", JBInsets.create(8, 12))
      }

      object Message {
        val avatarSize: Int
          get() = JBUI.getInt("Timeline.Message.avatarSize", 32)

        val insets: JBInsets
          get() = JBUI.insets("Timeline.Message.insets", JBInsets.create(0, 8))

        val chunksGap: Int
          get() = JBUI.getInt("Timeline.Message.chunksGap", 8)

        object BotResponse {

          val insets: JBInsets
            get() = JBUI.insets("Timeline.Message.BotResponse.insets", JBInsets.create(8, 8))

          // A default of 20.0 is the largest corner radius in this file; the nested
          // VerifiedResponse and Citations default to 8.0, so they are less rounded than the reply
          // that holds them.
          val cornerRadius : Float
            get() = JBUI.getFloat("Timeline.Message.BotResponse.cornerRadius", 20.0F)

          object VerifiedResponse {
            val insets: JBInsets
              get() =
                JBUI.insets("Timeline.Message.BotResponse.VerifiedResponse.insets", JBInsets.create(8, 8))

            val cornerRadius: Float
              get() = JBUI.getFloat("Timeline.Message.BotResponse.VerifiedResponse.cornerRadius", 8.0F)
          }

          object Citations {

            /**
             * Using the four-argument constructor, the default is top 8, left 8, bottom 0, right
             * 8, which leaves no bottom padding inside the citations block.
             */
            val insets: JBInsets
              get() = JBUI.insets("Timeline.Message.BotResponse.Citations.insets", JBInsets(8, 8, 0, 8))

            val cornerRadius: Float
              get() = JBUI.getFloat("Timeline.Message.BotResponse.Citations.cornerRadius", 8.0F)

          }
        }

        object UserQuery {
          val insets: JBInsets
            get() = JBUI.insets("Timeline.Message.UserQuery.insets", JBInsets.create(4, 8))
        }
      }

      object EmptyState {
        val cornerRadius: Float
          get() = JBUI.getFloat("Timeline.EmptyState.cornerRadius", 8.0f)
        val insets: JBInsets
          get() = JBUI.insets("Timeline.EmptyState.insets", JBInsets.create(12, 12))
      }

      object LinkLabel {

        /**
         * This default of 16.0 is the second largest radius after BotResponse, so link labels are
         * more rounded than the 8.0 boxes around them.
         */
        val cornerRadius: Float
          get() = JBUI.getFloat("Timeline.LinkLabel.cornerRadius", 16.0f)

        val strokeWidth: Int
          get() = JBUI.getInt("Timeline.LinkLabel.borderWidth", 1)

        val insets: JBInsets
          get() = JBUI.insets("Timeline.LinkLabel.insets", JBInsets.create(4, 10))
      }
    }

    /**
     * One stroke width, both gaps and the insets are shared by every banner kind. Only the corner
     * radius is split per kind, and all four default to 8.0, so they match unless a theme sets
     * them apart.
     */
    object BannerPanel{
      val strokeWidth: Int
        get() = JBUI.getInt("Banner.borderWidth", 1)

      val iconTextGap: Int
        get() = JBUI.getInt("Banner.iconTextGap", 8)

      val titleTextGap: Int
        get() = JBUI.getInt("Banner.titleTextGap", 8)
      val insets: JBInsets
        get() = JBUI.insets("Banner.insets", JBInsets.create(8, 8))

      object Info {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Info.cornerRadius", 8.0f)
      }

      object Notice {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Notice.cornerRadius", 8.0f)
      }

      object Error {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Error.cornerRadius", 8.0f)
      }

      object Warning {
        val cornerRadius: Float
          get() = JBUI.getFloat("Banner.Warning.cornerRadius", 8.0f)
      }
    }

    /**
     * Only a stroke width is defined for this button; there is no corner radius or insets key.
     */
    object TagActionButton {
      val strokeWidth: Int
        get() = JBUI.getInt("TagActionButton.borderWidth", 1)
    }

    object Onboarding {
      object Box {
        /**
         * The Kotlin name strokeWidth maps to an "Onboarding.Box.borderWidth" key, following the
         * same naming as the other stroke widths.
         */
        val strokeWidth: Int
          get() = JBUI.getInt("Onboarding.Box.borderWidth", 1)

        val cornerRadius: Float
          get() = JBUI.getFloat("Onboarding.Box.cornerRadius", 8.0f)

        val insets: JBInsets
          get() = JBUI.insets("Onboarding.Box.insets", JBInsets.create(12, 12))
      }
    }
  }
}
