/*
 * Lists four test kinds, with NOT_TEST marking the non-test case.
 */
package com.android.studio.ml.bot.testgeneration

enum class TestTypeEnum {
  UNIT_TEST,
  ANDROID_TEST,
  SCREENSHOT_TEST,
  NOT_TEST,
}
