package com.android.studio.ml.bot.testgeneration

/**
 * @param summary summary of the test scenario.
 * @param fullDescription full description of the test scenario.
 */
internal data class TestScenarioEntry(val summary: String = "", val fullDescription: String = "")
