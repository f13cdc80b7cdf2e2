@file:JvmName("JvmReferenceDefinitionFinderKt")

package com.android.studio.ml.bot.action

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import org.jetbrains.kotlin.idea.KotlinLanguage

/**
 * The JVM languages: Java and Kotlin.
 */
internal val JVM_LANGUAGES: Set<Language> = setOf(JavaLanguage.INSTANCE, KotlinLanguage.INSTANCE)
