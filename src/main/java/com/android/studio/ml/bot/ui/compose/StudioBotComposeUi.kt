/*
 * Resolves the UI's colors, border widths, corner sizes, gaps and paddings from named theme keys,
 * and falls back to hard-coded values when a key is missing. Nested objects group the values by
 * screen area. Each getter is a @Composable that reads JewelTheme.name and caches its result with
 * remember, so a lookup runs again only when the theme changes. Colors go through rememberColor,
 * then retrieveColor, then retrieveColorStrictOrUnspecified, trying their own key, then a palette
 * key, then a default. Sizes use the Jewel bridge helpers, with takeOrElse or a
 * KeyNotFoundException catch supplying the fallback.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import com.intellij.ui.JBColor
import java.awt.Color as AWTColor
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.JewelBridgeException.KeyNotFoundException
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

object StudioBotComposeUi {
  /**
   * Chooses the dark or light fallback pair from JewelTheme.isDark and resolves it through
   * retrieveColor. Example: in a dark theme, Notice.border tries Banner.Notice.borderColor, then
   * ColorPalette.Purple7, and only if both are unspecified does it return the dark default.
   */
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkDefault: Color,
    lightFallbackKey: String,
    lightDefault: Color,
  ): Color {
    val isDark = JewelTheme.isDark
    val themeName = JewelTheme.name
    // The cache is keyed on both the theme name and isDark, so changing either recomputes the
    // color, while ordinary recompositions get the cached Color without touching JBColor.
    return remember(themeName, isDark) {
      if (isDark) {
        retrieveColor(key, darkFallbackKey, darkDefault)
      } else {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
    }
  }

  /**
   * Banner metrics and per-kind colors; each metric getter keys its remember on the theme name
   * only, unlike the colors, which also key on isDark.
   */
  object BannerPanel {
    val borderWidth: Dp
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          // retrieveIntAsDpOrUnspecified returns Dp.Unspecified for an absent key, and takeOrElse
          // replaces only that case with 1.dp; a defined value, even 0, passes through unchanged.
          retrieveIntAsDpOrUnspecified("Banner.borderWidth").takeOrElse { 1.dp }
        }
      }

    val iconTextGap: Dp
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveIntAsDpOrUnspecified("Banner.iconTextGap").takeOrElse { 8.dp }
        }
      }

    val titleTextGap: Dp
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveIntAsDpOrUnspecified("Banner.titleTextGap").takeOrElse { 8.dp }
        }
      }

    /**
     * The Jewel helper takes the default itself, so no catch or takeOrElse is needed. This getter
     * reads Banner.Info.cornerRadius for every banner kind, giving CornerSize(4.dp) when that key
     * is absent.
     */
    val cornerSize: CornerSize
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveArcAsCornerSizeOrDefault("Banner.Info.cornerRadius", CornerSize(4.dp))
        }
      }

    val padding: PaddingValues
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          // retrieveInsetsAsPaddingValues signals a missing key by throwing KeyNotFoundException
          // rather than returning an unspecified value, so the catch supplies 8.dp on all four
          // sides; any other exception still propagates to the caller.
          try {
            retrieveInsetsAsPaddingValues("Banner.insets")
          } catch (_: KeyNotFoundException) {
            PaddingValues(8.dp)
          }
        }
      }

    /**
     * The arguments follow rememberColor's order: own key, dark palette key, dark default, light
     * palette key, light default.
     */
    object Notice {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Notice.borderColor",
            "ColorPalette.Purple7",
            Color(0xFF955AE0),
            "ColorPalette.Purple4",
            Color(0xFF834DF0),
          )
      val background: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Notice.background",
            "ColorPalette.Purple1",
            Color(0xFF2F2936),
            "ColorPalette.Purple9",
            Color(0xFFF5EDFF),
          )
      /**
       * The foregrounds of all four banner kinds use the same Gray12/Gray1 fallback pair, so they
       * differ only if a theme defines its own Banner.*.foreground key.
       */
      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Notice.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }

    /**
     * Same key-then-palette-then-default resolution as Notice; only the key names and fallbacks
     * differ.
     */
    object Info {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Info.borderColor",
            "ColorPalette.Gray3",
            Color(0xFF393B40),
            "ColorPalette.Gray11",
            Color(0xFFDFE1E5),
          )
      val background: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Info.background",
            "ColorPalette.Gray2",
            Color(0xFF2B2D30),
            "ColorPalette.Gray13",
            Color(0xFFF7F8FA),
          )
      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Info.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }

    /**
     * Error banner colors, resolved per dark/light mode exactly like the other banner kinds.
     */
    object Error {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Error.borderColor",
            "ColorPalette.Red3",
            Color(0xFF5E3838),
            "ColorPalette.Red9",
            Color(0xFFFAD4D8),
          )
      val background: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Error.background",
            "ColorPalette.Red1",
            Color(0xFF402929),
            "ColorPalette.Red12",
            Color(0xFFFFF7F7),
          )
      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Error.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }

    /**
     * Warning banner colors; the border's light fallback palette key differs from the dark one, as
     * in the other kinds.
     */
    object Warning {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.borderColor",
            "ColorPalette.Yellow6",
            Color(0xFFD6AE58),
            "ColorPalette.Yellow2",
            Color(0xFFC27D04),
          )
      val background: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.background",
            "ColorPalette.Yellow1",
            Color(0xFF3D3223),
            "ColorPalette.Yellow10",
            Color(0xFFFFFAEB),
          )
      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Banner.Warning.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
    }
  }

  /**
   * Values for the onboarding box, which pairs rememberColor colors with metrics cached per theme
   * name.
   */
  object Onboarding {
    object Box {
      val border: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.borderColor",
            "ColorPalette.Blue8",
            Color(0xFF548AF7),
            "ColorPalette.Blue4",
            Color(0xFF3574F0),
          )
      val background: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )
      val foreground: Color
        @Composable
        get() =
          rememberColor(
            "Onboarding.Box.foreground",
            "ColorPalette.Gray12",
            Color(0xFFDFE1E5),
            "ColorPalette.Gray1",
            Color(0xFF000000),
          )
      val borderWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // An absent Onboarding.Box.borderWidth key gives Dp.Unspecified, which takeOrElse
            // turns into 1.dp.
            retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp }
          }
        }
      val cornerSize: CornerSize
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp))
          }
        }
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            try {
              // A missing Onboarding.Box.insets key throws KeyNotFoundException, so the fallback
              // is 12.dp on every side, larger than the banner's 8.dp.
              retrieveInsetsAsPaddingValues("Onboarding.Box.insets")
            } catch (_: KeyNotFoundException) {
              PaddingValues(12.dp)
            }
          }
        }
    }
  }

  /**
   * Groups the timeline's spacing and colors; nested objects narrow from the whole history down to
   * single messages and their sub-panels.
   */
  object Timeline {
    val historyQueryBoxGapHeight: Dp
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp }
        }
      }
    /**
     * Uses the Gray2 palette key in dark themes and Gray12 in light ones when Timeline.background
     * is not defined.
     */
    val background: Color
      @Composable
      get() =
        rememberColor(
          "Timeline.background",
          "ColorPalette.Gray2",
          Color(0xFF2B2D30),
          "ColorPalette.Gray12",
          Color(0xFFEBECF0),
        )

    /**
     * Spacing for the message history list, with each value looked up once per theme name.
     */
    object History {
      val messageGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // This reads Timeline.messageGap, and the next getter reads Timeline.chunkGap, so the
            // two gaps can be themed separately; their defaults are 8.dp and 12.dp.
            retrieveIntAsDpOrUnspecified("Timeline.messageGap").takeOrElse { 8.dp }
          }
        }
      val chunkGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveIntAsDpOrUnspecified("Timeline.chunkGap").takeOrElse { 12.dp }
          }
        }
      val contentPadding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            try {
              retrieveInsetsAsPaddingValues("Timeline.History.padding")
            } catch (_: KeyNotFoundException) {
              PaddingValues(8.dp)
            }
          }
        }

      // Per-message metrics, with nested objects for the user query and the bot response.
      object Message {
        val avatarSize: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize").takeOrElse { 32.dp }
            }
          }
        val columnPadding: PaddingValues
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              try {
                // Reads the BotResponse.columnInsets key even though the value lives on Message.
                // The fallback names no bottom, so PaddingValues leaves it at 0.dp.
                retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.columnInsets")
              } catch (_: KeyNotFoundException) {
                PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp)
              }
            }
          }
        val chunksGapHeight: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              // Reads Timeline.Message.chunksGap, which is a separate key from History's
              // Timeline.chunkGap even though both default to 12.dp.
              retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap").takeOrElse { 12.dp }
            }
          }

        object UserQuestion {
          val padding: PaddingValues
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                try {
                  retrieveInsetsAsPaddingValues("Timeline.Message.UserQuery.insets")
                } catch (_: KeyNotFoundException) {
                  // Without the key, the user query gets 8.dp on the left and right and 4.dp on
                  // the top and bottom.
                  PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                }
              }
            }
        }

        /**
         * Bot response styling. Its cornerRadius default of 20.dp is much larger than the 8.dp
         * defaults of its VerifiedResponse and Citations sub-panels.
         */
        object BotResponse {
          val background: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.Message.BotResponse.background",
                "ColorPalette.Gray1",
                Color(0xFF1E1F22),
                "ColorPalette.Gray14",
                Color(0xFFFFFFFF),
              )
          val cornerRadius: CornerSize
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.BotResponse.cornerRadius",
                  CornerSize(20.dp),
                )
              }
            }
          val padding: PaddingValues
            @Composable
            get() {
              val themeName = JewelTheme.name
              return remember(themeName) {
                try {
                  retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.insets")
                } catch (_: KeyNotFoundException) {
                  PaddingValues(8.dp)
                }
              }
            }

          /**
           * The verified sub-panel has its own background, corner and padding keys, each with its
           * own fallback.
           */
          object VerifiedResponse {
            val background: Color
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.BotResponse.VerifiedResponse.background",
                  "ColorPalette.Gray3",
                  Color(0xFF393B40),
                  "ColorPalette.Gray12",
                  Color(0xFFEBECF0),
                )
            val cornerRadius: CornerSize
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.VerifiedResponse.cornerRadius",
                    CornerSize(8.dp),
                  )
                }
              }
            val innerPadding: PaddingValues
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  try {
                    retrieveInsetsAsPaddingValues(
                      "Timeline.Message.BotResponse.VerifiedResponse.insets"
                    )
                  } catch (_: KeyNotFoundException) {
                    PaddingValues(8.dp)
                  }
                }
              }
          }

          /**
           * The citations sub-panel follows the same pattern, with Gray2/Gray13 background
           * fallbacks.
           */
          object Citations {
            val background: Color
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.BotResponse.Citations.background",
                  "ColorPalette.Gray2",
                  Color(0xFF2B2D30),
                  "ColorPalette.Gray13",
                  Color(0xFFF7F8FA),
                )
            val cornerRadius: CornerSize
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.Citations.cornerRadius",
                    CornerSize(8.dp),
                  )
                }
              }
            val innerPadding: PaddingValues
              @Composable
              get() {
                val themeName = JewelTheme.name
                return remember(themeName) {
                  try {
                    retrieveInsetsAsPaddingValues("Timeline.Message.BotResponse.Citations.insets")
                  } catch (_: KeyNotFoundException) {
                    PaddingValues(8.dp)
                  }
                }
              }
          }
        }
      }
    }

    /**
     * Spacing and interactive colors for the timeline's empty state.
     */
    object EmptyState {
      val blurbSamplesGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Falls back to 16.dp when Timeline.EmptyState.blurbSamplesGapHeight is absent.
            retrieveIntAsDpOrUnspecified("Timeline.EmptyState.blurbSamplesGapHeight").takeOrElse {
              16.dp
            }
          }
        }

      /**
       * Apart from samplesGapHeight, every value here is read from Timeline.LinkLabel.* keys, so a
       * theme that styles link labels also styles these sample queries.
       */
      object SampleQuery {
        val samplesGapHeight: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight").takeOrElse {
                10.dp
              }
            }
          }

        val cornerSize: CornerSize
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.LinkLabel.cornerRadius",
                CornerSize(12.dp),
              )
            }
          }

        val borderWidth: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth").takeOrElse { 1.dp }
            }
          }

        val textArrowGapWidth: Dp
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.textArrowGap").takeOrElse { 4.dp }
            }
          }

        val padding: PaddingValues
          @Composable
          get() {
            val themeName = JewelTheme.name
            return remember(themeName) {
              try {
                retrieveInsetsAsPaddingValues("Timeline.LinkLabel.insets")
              } catch (_: KeyNotFoundException) {
                // Without the key, the padding is 10.dp on the left and right and 4.dp on the top
                // and bottom.
                PaddingValues(horizontal = 10.dp, vertical = 4.dp)
              }
            }
          }

        /**
         * Returns a State rather than a plain Color so callers can observe it. The branches are
         * checked in order: disabled wins over pressed, pressed over hovered, and hovered over
         * normal. Example: an enabled button that is both pressed and hovered takes the
         * backgroundPressed branch. isDark defaults to the current theme but can be overridden,
         * and then it decides both the palette key and the default.
         */
        @Composable
        fun backgroundFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> {
          val themeName = JewelTheme.name
          // A new mutableStateOf is created whenever the button state or theme name changes.
          // isDark is not a key, so passing a different isDark with the same state and theme name
          // returns the previously remembered color.
          return remember(state, themeName) {
            mutableStateOf(
              when {
                !state.isEnabled ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundDisabled",
                    if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                    Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                  )
                state.isPressed ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundPressed",
                    if (isDark) "ColorPalette.Blue3" else "ColorPalette.Blue10",
                    Color(if (isDark) 0xFF35538F.toInt() else 0xFFC2D6FC.toInt()),
                  )
                state.isHovered ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundHovered",
                    if (isDark) "ColorPalette.Blue2" else "ColorPalette.Blue11",
                    Color(if (isDark) 0xFF2E436E.toInt() else 0xFFD4E2FF.toInt()),
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.backgroundNormal",
                    if (isDark) "ColorPalette.Blue1" else "ColorPalette.Blue12",
                    Color(if (isDark) 0xFF25324D.toInt() else 0xFFEDF3FF.toInt()),
                  )
              }
            )
          }
        }

        /**
         * Only enabled versus disabled matters for content color; pressed and hovered buttons get
         * the same foregroundNormal result.
         */
        @Composable
        fun contentFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            mutableStateOf(
              when {
                // The palette key is ColorPalette.Gray8 in both modes; only the hard-coded default
                // depends on isDark.
                !state.isEnabled ->
                  retrieveColor(
                    "Timeline.LinkLabel.foregroundDisabled",
                    "ColorPalette.Gray8",
                    Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.foregroundNormal",
                    if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                    Color(if (isDark) 0xFFDFE1E5.toInt() else 0xFF000000.toInt()),
                  )
              }
            )
          }
        }

        /**
         * Uses the same precedence as backgroundFor (disabled, then pressed, then hovered, then
         * normal), and the result is remembered per state and theme name.
         */
        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            mutableStateOf(
              when {
                // Both arms of this conditional name ColorPalette.Gray7, so the disabled palette
                // key is the same in both modes and only the default differs.
                !state.isEnabled ->
                  retrieveColor(
                    "Timeline.LinkLabel.borderDisabled",
                    if (isDark) "ColorPalette.Gray7" else "ColorPalette.Gray7",
                    Color(if (isDark) 0xFF6F737A.toInt() else 0xFF818594.toInt()),
                  )
                state.isPressed ->
                  retrieveColor(
                    "Timeline.LinkLabel.borderPressed",
                    if (isDark) "ColorPalette.Blue4" else "ColorPalette.Blue2",
                    Color(if (isDark) 0xFF375FAD.toInt() else 0xFF315FBD.toInt()),
                  )
                state.isHovered ->
                  retrieveColor(
                    "Timeline.LinkLabel.borderHovered",
                    if (isDark) "ColorPalette.Blue5" else "ColorPalette.Blue3",
                    Color(if (isDark) 0xFF366ACE.toInt() else 0xFF3369D6.toInt()),
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.borderNormal",
                    if (isDark) "ColorPalette.Blue8" else "ColorPalette.Blue4",
                    Color(if (isDark) 0xFF548AF7.toInt() else 0xFF3574F0.toInt()),
                  )
              }
            )
          }
        }

        /**
         * Disabled buttons read iconTintDisabled. Every enabled state, including normal and
         * hovered, reads the Timeline.LinkLabel.iconTintPressed key with Gray11/Gray7 palette
         * fallbacks.
         */
        @Composable
        fun iconTintFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          val themeName = JewelTheme.name
          return remember(state, themeName) {
            mutableStateOf(
              when {
                !state.isEnabled ->
                  retrieveColor(
                    "Timeline.LinkLabel.iconTintDisabled",
                    "ColorPalette.Gray8",
                    Color(if (isDark) 0xFF868A91.toInt() else 0xFFA8ADBD.toInt()),
                  )
                else ->
                  retrieveColor(
                    "Timeline.LinkLabel.iconTintPressed",
                    if (isDark) "ColorPalette.Gray11" else "ColorPalette.Gray7",
                    Color(if (isDark) 0xFFCED0D6.toInt() else 0xFF6C707E.toInt()),
                  )
              }
            )
          }
        }
      }
    }

    /**
     * Query box metrics and colors. Text-area height bounds are exposed both as cached getters and
     * as plain internal functions.
     */
    object QueryBox {
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            try {
              retrieveInsetsAsPaddingValues("QueryBar.insets")
            } catch (_: KeyNotFoundException) {
              // The explicit top = 0.dp keeps text flush with the top edge, while the start, end
              // and bottom sides get 12, 12 and 6 dp.
              PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp)
            }
          }
        }
      /**
       * Caches the result of the internal helper below per theme name; the helper itself holds no
       * cache.
       */
      val minTextAreaHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) { minTextAreaHeight() }
        }

      /**
       * Plain, non-composable function, so it can be called without a composition; an absent
       * QueryBar.minTextAreaHeight gives 50.dp.
       */
      @VisibleForTesting
      internal fun minTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      /**
       * Same caching pattern as minTextAreaHeight, delegating to the internal helper below.
       */
      val maxTextAreaHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) { maxTextAreaHeight() }
        }

      /**
       * An absent QueryBar.maxTextAreaHeight key gives 200.dp; nothing here checks that it is
       * larger than the minimum.
       */
      @VisibleForTesting
      internal fun maxTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      val borderWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeOrElse { 1.dp }
          }
        }
      val textToolbarGapHeight: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp }
          }
        }
      val cornerSize: CornerSize
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
          }
        }
      /**
       * Shares the Gray1/Gray14 palette fallbacks used by the onboarding box and the bot response
       * backgrounds.
       */
      val background: Color
        @Composable
        get() =
          rememberColor(
            "QueryBar.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )
      val borderColor: Color
        @Composable
        get() =
          rememberColor(
            "QueryBar.borderColor",
            "ColorPalette.Gray3",
            Color(0xFF393B40),
            "ColorPalette.Gray11",
            Color(0xFFDFE1E5),
          )
    }

    /**
     * Padding only, looked up once per theme name like the other metrics.
     */
    object ExperimentalNotice {
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            try {
              retrieveInsetsAsPaddingValues("ExperimentalNotice.insets")
            } catch (_: KeyNotFoundException) {
              // The fallback names no top, so PaddingValues sets it to 0.dp, giving 12.dp on the
              // left and right and 8.dp at the bottom.
              PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp)
            }
          }
        }
    }
  }

  /**
   * Tries up to three sources in order: the primary key, the fallback key, and the default. Each
   * lookup counts as a hit only if it returns a specified Color. Example: if
   * Banner.Notice.background resolves to Unspecified but ColorPalette.Purple1 resolves to a color,
   * that palette color is returned and the default is never used.
   */
  private fun retrieveColor(key: String, fallbackKey: String?, default: Color): Color {
    val resolved = retrieveColorStrictOrUnspecified(key)
    if (resolved.isSpecified) return resolved
    // A null fallbackKey skips the second lookup and goes straight to the default; every caller in
    // this object passes a non-null key.
    if (fallbackKey != null) {
      retrieveColorStrictOrUnspecified(fallbackKey).let {
        if (it.isSpecified) return it
      }
    }
    return default
  }

  /**
   * Never throws for a lookup failure reported as AssertionError; it turns that case into
   * Color.Unspecified, which retrieveColor treats as a miss.
   */
  private fun retrieveColorStrictOrUnspecified(key: String): Color {
    return try {
      // Passes a JBColor.marker as the second argument of JBColor.get and converts the resulting
      // AWT color to a Compose Color with the Jewel bridge's toComposeColor.
      val awtColor: AWTColor = JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER"))
      awtColor.toComposeColor()
    } catch (_: AssertionError) {
      // JBColor.get may throw an AssertionError; the color is then treated as unspecified.
      Color.Unspecified
    }
  }
}
