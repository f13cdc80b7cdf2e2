package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.tools.idea.studiobot.MimeType

/** A top-level piece of a code block: its imports, a class, a declaration, a statement block or a comment. */
data class CodeFragment(val language: MimeType, val type: CodeFragmentType, val text: String)

enum class CodeFragmentType { IMPORTS, CLASS, DECLARATION, BLOCK, COMMENT }

/** What the user can do with a code block of an answer. */
enum class CodeBlockAction {
  INSERT_AT_CURSOR,
  NEW_FILE,
  SCRATCH_FILE,
  INSERT_MANIFEST,
  INSERT_RESOURCES,
  ADD_DEPENDENCIES,
  MERGE_SUGGESTION,
  MERGE_SUGGESTION_DOCS_ONLY,
}

/** The Gradle configurations a suggested dependency can be added to, found by [gradleName]. */
enum class DependencyType(val gradleName: String) {
  IMPLEMENTATION("implementation"),
  API("api"),
  COMPILE_ONLY("compileOnly"),
  RUNTIME_ONLY("runtimeOnly"),
  KAPT("kapt"),
  KSP("ksp"),
  ANNOTATION_PROCESSOR("annotationProcessor"),
  TEST_IMPLEMENTATION("testImplementation"),
  ANDROID_TEST_IMPLEMENTATION("androidTestImplementation"),
  DEBUG_IMPLEMENTATION("debugImplementation");

  companion object {
    fun fromGradleName(name: String): DependencyType? = entries.firstOrNull { it.gradleName == name }
  }
}

/** A dependency ("group:artifact:version") found in a Gradle code block. */
data class DependencyInfo(val coordinate: String, val type: DependencyType)

/** New names the model proposes for the symbol [currentName]. */
data class NameSuggestions(val currentName: String, val proposedNames: List<String>)

/** A documentation topic linked from the answer wherever one of its [keywords] occurs. */
data class Topic(
  val topic: String,
  val url: String,
  val keywords: List<String>,
  val caseSensitive: Boolean,
  val wholeWord: Boolean,
)

private val TEST_ANNOTATION = Regex("""@(org\.junit\.)?(Test|ParameterizedTest|RunWith)\b""")

/** True when the block holds test code (JUnit annotations or imports). */
fun SmlConversation.CodeChunk.isTest(): Boolean =
  TEST_ANNOTATION.containsMatchIn(text) || text.lineSequence().any { it.trim().startsWith("import org.junit") }

private val JAVA_KEYWORDS = setOf(
  "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
  "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if",
  "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package", "private",
  "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
  "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null",
)

fun String.isValidJavaIdentifier(): Boolean =
  isNotEmpty() && Character.isJavaIdentifierStart(this[0]) && all { Character.isJavaIdentifierPart(it) } &&
    this !in JAVA_KEYWORDS

private val PACKAGE_LINE = Regex("""^\s*package\s+[\w.]+\s*;?\s*$""")

/** Drops the package statements of a Kotlin or Java block. */
fun String.removePackageDeclarations(): String =
  lineSequence().filterNot { PACKAGE_LINE.matches(it) }.joinToString("\n").trimStart('\n')
