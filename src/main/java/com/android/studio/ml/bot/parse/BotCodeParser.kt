/*
 * Prepares code blocks from answers for the chat. parseCode splits Java or Kotlin code into
 * top-level fragments with a line-based bracket counter, collects Gradle dependency coordinates
 * with a regex, and picks the actions to offer from the block's language and content. Fragments
 * later become PSI through CodeBlockParser, which picks the Kotlin or Java builder by base mime
 * type and parses each fragment according to its type.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.android.tools.idea.studiobot.mimetype.isXml
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.psi.KtPsiFactory

/**
 * Turns a code block of an answer into a [SmlConversation.CodeChunk]: splits it into top-level
 * [CodeFragment]s, finds Gradle dependencies and chooses the [CodeBlockAction]s to offer.
 * [query] is the question the block answers; [isExternalQuery] is true when the question came from
 * an IDE action about code the user has open, so the answer may be merged back into it.
 */
class BotCodeParser private constructor(
  val project: Project,
  val query: String,
  private val isExternalQuery: Boolean,
) {
  fun parseCode(code: String, language: MimeType, metadata: SmlMetadata): SmlConversation.CodeChunk {
    val jvm = language.isKotlin() || language.isJava()
    // Gradle blocks are never split, even when they are Kotlin, so build scripts stay whole.
    val fragments = if (jvm && !language.isGradle()) splitFragments(code, language) else emptyList()
    // Kotlin blocks may be build-script lines too (Kotlin DSL).
    val dependencies = if (language.isGradle() || language.isKotlin()) findDependencies(code) else emptyList()
    // Insert at cursor is always offered. The when takes only its first matching branch, so a
    // Gradle block never reaches the JVM branch, and XML gets either the manifest action or the
    // resources action.
    val actions = buildList {
      add(CodeBlockAction.INSERT_AT_CURSOR)
      when {
        language.isGradle() -> if (dependencies.isNotEmpty()) add(CodeBlockAction.ADD_DEPENDENCIES)
        // Plain XML counts as a manifest when any manifest tag appears, such as <activity. This
        // check comes before resources, so XML holding both kinds of tag is offered as a manifest.
        language == MimeType.MANIFEST || (language.isXml() && MANIFEST_TAGS.containsMatchIn(code)) ->
          add(CodeBlockAction.INSERT_MANIFEST)
        language.isXml() && RESOURCE_TAGS.containsMatchIn(code) -> add(CodeBlockAction.INSERT_RESOURCES)
        jvm -> {
          if (dependencies.isNotEmpty()) add(CodeBlockAction.ADD_DEPENDENCIES)
          // NEW_FILE needs at least one fragment whose first code line starts a class, interface,
          // object, enum or record.
          if (fragments.any { it.type == CodeFragmentType.CLASS }) add(CodeBlockAction.NEW_FILE)
          add(CodeBlockAction.SCRATCH_FILE)
          if (isExternalQuery) {
            // Docs-only needs at least one fragment, all of them comments. With no fragments the
            // normal merge is offered.
            val docsOnly = fragments.isNotEmpty() && fragments.all { it.type == CodeFragmentType.COMMENT }
            add(if (docsOnly) CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY else CodeBlockAction.MERGE_SUGGESTION)
          }
        }
      }
    }
    return SmlConversation.CodeChunk(
      text = code,
      metadata = metadata,
      language = language,
      fragments = fragments,
      precomputedDependencies = dependencies,
      actions = actions,
    )
  }

  companion object {
    fun create(project: Project, query: String, isExternalQuery: Boolean = false) =
      BotCodeParser(project, query, isExternalQuery)

    private val MANIFEST_TAGS = Regex("""<(manifest|application|activity|uses-permission|service|receiver|provider)\b""")
    private val RESOURCE_TAGS = Regex("""<(resources|string|color|dimen|style|integer|bool|array|string-array|plurals)\b""")
    /**
     * Matches, at the start of a line, a configuration name followed by a quoted group:name with
     * an optional version, with or without parentheses. For example, implementation("g:a:1") gives
     * the name implementation and the coordinate g:a:1.
     */
    private val DEPENDENCY =
      Regex("""^\s*(\w+)\s*\(?\s*["']([\w.\-]+:[\w.\-]+(?::[\w.\-+]+)?)["']\s*\)?""", RegexOption.MULTILINE)
    /**
     * Tested against a fragment's first code line: any run of annotations and modifiers, then a
     * type keyword.
     */
    private val CLASS_START =
      Regex("""^(?:(?:@\w+(?:\([^)]*\))?|public|private|protected|internal|abstract|final|open|sealed|data|enum|annotation|inner|value|static|inline|fun)\s+)*(class|interface|object|enum|record|@interface)\b""")
    /**
     * Two forms: a Kotlin-style fun, val, var, typealias or const after annotations or words, or a
     * Java-style method header whose line has an opening parenthesis and no semicolon after it.
     */
    private val DECLARATION_START =
      Regex("""^(?:@\w+(?:\([^)]*\))?\s+|[\w<>\[\]?,.]+\s+)*(fun|val|var|typealias|const)\b|^(?:(?:public|private|protected|static|final|abstract|synchronized)\s+)*[\w<>\[\],.?]+\s+\w+\s*\([^;]*$""")

    /**
     * Names that DependencyType does not know are dropped, and equal DependencyInfo values are
     * listed once.
     */
    fun findDependencies(code: String): List<DependencyInfo> =
      DEPENDENCY.findAll(code).mapNotNull { match ->
        DependencyType.fromGradleName(match.groupValues[1])?.let { DependencyInfo(match.groupValues[2], it) }
      }.distinct().toList()

    /**
     * Splits Kotlin or Java code into top-level items by bracket depth. Comments directly above an
     * item belong to it; a comment with no item after it is a [CodeFragmentType.COMMENT] fragment.
     */
    fun splitFragments(code: String, language: MimeType): List<CodeFragment> {
      val result = mutableListOf<CodeFragment>()
      val imports = mutableListOf<String>()
      val current = mutableListOf<String>()
      // Counts the brackets left open by code lines; a fragment can end only at depth 0, and only
      // there do blank, package and import lines get special handling.
      var depth = 0
      var inBlockComment = false
      // The first code line of the pending fragment. Null means the pending lines are only
      // comments or blanks; flush uses this line to choose the type.
      var firstCodeLine: String? = null

      fun flush() {
        if (current.isEmpty()) return
        val text = current.joinToString("\n").trim('\n')
        val head = firstCodeLine?.trim()
        // A fragment with no code line is a comment. Otherwise its first code line is tested for a
        // class, then for a declaration, and anything else is a block of statements.
        val type = when {
          head == null -> CodeFragmentType.COMMENT
          CLASS_START.containsMatchIn(head) -> CodeFragmentType.CLASS
          DECLARATION_START.containsMatchIn(head) -> CodeFragmentType.DECLARATION
          else -> CodeFragmentType.BLOCK
        }
        // Blank text adds no fragment, but the state is reset either way.
        if (text.isNotBlank()) result.add(CodeFragment(language, type, text))
        current.clear()
        firstCodeLine = null
      }

      for (line in code.lines()) {
        val trimmed = line.trim()
        if (depth == 0 && !inBlockComment) {
          // Package lines are dropped. A top-level import ends the pending fragment and is
          // gathered into the single IMPORTS fragment.
          if (trimmed.startsWith("package ")) continue
          if (trimmed.startsWith("import ")) { flush(); imports.add(trimmed); continue }
          // A blank line after code ends the fragment. A blank line after comments is kept, so the
          // comment still joins the code that follows the gap.
          if (trimmed.isEmpty() && firstCodeLine != null) { flush(); continue }
          if (trimmed.isEmpty() && current.isEmpty()) continue
        }
        val isComment = inBlockComment || trimmed.startsWith("//") || trimmed.startsWith("/*")
        if (trimmed.startsWith("/*") && !trimmed.contains("*/")) inBlockComment = true
        else if (inBlockComment && trimmed.contains("*/")) inBlockComment = false
        if (!isComment && trimmed.isNotEmpty() && firstCodeLine == null) {
          // Pending lines with no comment line in them are only blanks, so flush drops them.
          // Pending comments stay and become part of this code's fragment.
          if (depth == 0 && current.isNotEmpty() && current.none { isCommentLine(it) }) flush()
          firstCodeLine = trimmed
        }
        current.add(line)
        // Comment lines never change depth, and depth never goes below zero; for example, a stray
        // } at top level leaves it at 0.
        if (!isComment) depth = (depth + bracketBalance(trimmed)).coerceAtLeast(0)
        // A top-level line ends its fragment unless it ends with = or a comma. For example, "val x
        // =" followed by "  1" gives one fragment.
        if (depth == 0 && !inBlockComment && firstCodeLine != null && !trimmed.endsWith("=") && !trimmed.endsWith(",")) {
          flush()
        }
      }
      flush()
      // The imports fragment goes first wherever the imports appeared.
      if (imports.isNotEmpty()) result.add(0, CodeFragment(language, CodeFragmentType.IMPORTS, imports.joinToString("\n")))
      return result
    }

    private fun isCommentLine(line: String) = line.trim().let { it.startsWith("//") || it.startsWith("/*") || it.startsWith("*") }

    /**
     * Counts opening minus closing brackets of all three kinds. It skips quoted text, with
     * backslash escapes, and stops at //; for example, "fun f(a: Int) {" gives 1.
     */
    private fun bracketBalance(line: String): Int {
      var balance = 0
      var quote: Char? = null
      var i = 0
      while (i < line.length) {
        val c = line[i]
        when {
          quote != null -> if (c == '\\') i++ else if (c == quote) quote = null
          c == '"' || c == '\'' -> quote = c
          c == '/' && line.getOrNull(i + 1) == '/' -> return balance
          c == '{' || c == '(' || c == '[' -> balance++
          c == '}' || c == ')' || c == ']' -> balance--
        }
        i++
      }
      return balance
    }
  }
}

/** Builds PSI for the [CodeFragment]s of one language family. */
interface CodeBlockParser {
  val languages: Collection<MimeType>

  /** Creates a non-physical PSI element for [fragment], resolved in the scope of [context]. */
  fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement?

  companion object {
    private val parsers = listOf(KotlinCodeBlockParser, JavaCodeBlockParser)

    // Matched on language.base() rather than on the full mime type.
    fun getInstance(language: MimeType): CodeBlockParser? = parsers.firstOrNull { language.base() in it.languages }
  }
}

private object KotlinCodeBlockParser : CodeBlockParser {
  override val languages = listOf(MimeType.KOTLIN)

  override fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement? {
    val factory = KtPsiFactory(context.project, markGenerated = false)
    // Imports come from a throwaway file's import list, and a block is parsed as a code fragment
    // in context. A comment keeps only its first line. Classes and declarations become the
    // throwaway file's first declaration, or null if it has none.
    return when (fragment.type) {
      CodeFragmentType.IMPORTS -> factory.createFile("fragment.kt", fragment.text).importList
      CodeFragmentType.BLOCK -> factory.createBlockCodeFragment(fragment.text, context).getContentElement()
      CodeFragmentType.COMMENT -> factory.createComment(fragment.text.lineSequence().first())
      else -> factory.createFile("fragment.kt", fragment.text).declarations.firstOrNull()
    }
  }
}

private object JavaCodeBlockParser : CodeBlockParser {
  override val languages = listOf(MimeType.JAVA)

  override fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement? {
    val factory = JavaPsiFacade.getElementFactory(context.project)
    return when (fragment.type) {
      CodeFragmentType.IMPORTS -> (PsiFileFactory.getInstance(context.project)
        .createFileFromText("Fragment.java", com.intellij.lang.java.JavaLanguage.INSTANCE, fragment.text) as? PsiJavaFile)?.importList
      // createClassFromText wraps the text in a synthetic class, so the class written in the
      // fragment is its first inner class.
      CodeFragmentType.CLASS -> factory.createClassFromText(fragment.text, context).innerClasses.firstOrNull()
      // A declaration is looked up as a method first, then as a field.
      CodeFragmentType.DECLARATION -> factory.createClassFromText(fragment.text, context).let { it.methods.firstOrNull() ?: it.fields.firstOrNull() }
      // Statements need surrounding braces to parse as a code block.
      CodeFragmentType.BLOCK -> factory.createCodeBlockFromText("{\n${fragment.text}\n}", context)
      // Only the first line is parsed, so a comment of several lines becomes a PSI comment of its
      // first line alone.
      CodeFragmentType.COMMENT -> factory.createCommentFromText(fragment.text.lineSequence().first(), context)
    }
  }
}
