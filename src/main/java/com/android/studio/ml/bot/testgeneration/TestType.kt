/*
 * Pairs a test classification with an error message, empty by default.
 */
package com.android.studio.ml.bot.testgeneration

data class TestType(val type: TestTypeEnum, val errorMessage: String = "")
