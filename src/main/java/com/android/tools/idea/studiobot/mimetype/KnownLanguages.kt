package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.Language
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/**
 * What is known about one type: its display name, its names in Markdown code fences (the first is
 * the one written), its file extension and the IDs of the IDE languages it stands for.
 */
private class KnownType(
  val mimeType: MimeType,
  val displayName: String,
  val markdownNames: List<String>,
  val extension: String?,
  val languageIds: List<String> = emptyList(),
)

/**
 * Order matters: a type that refines another (manifest, build scripts) comes after its base, so
 * lookups by Markdown name or language find the base first.
 */
private val KNOWN_TYPES =
  listOf(
    KnownType(MimeType.KOTLIN, "Kotlin", listOf("kotlin", "kt", "kts"), "kt", listOf("kotlin")),
    KnownType(MimeType.JAVA, "Java", listOf("java"), "java", listOf("JAVA")),
    KnownType(MimeType.XML, "XML", listOf("xml"), "xml", listOf("XML")),
    KnownType(MimeType.SVG, "SVG", listOf("svg"), "svg", listOf("SVG")),
    KnownType(MimeType.MANIFEST, "Android Manifest", listOf("xml"), "xml"),
    KnownType(MimeType.GROOVY, "Groovy", listOf("groovy"), "groovy", listOf("Groovy")),
    KnownType(MimeType.GRADLE, "Gradle", listOf("groovy", "gradle"), "gradle"),
    KnownType(MimeType.GRADLE_KTS, "Gradle Kotlin DSL", listOf("kotlin"), "gradle.kts"),
    KnownType(MimeType.PROGUARD, "ProGuard", listOf("proguard", "pro"), "pro"),
    KnownType(MimeType.TOML, "TOML", listOf("toml"), "toml", listOf("TOML")),
    KnownType(MimeType.JSON, "JSON", listOf("json"), "json", listOf("JSON")),
    KnownType(MimeType.PROPERTIES, "Properties", listOf("properties"), "properties", listOf("Properties")),
    KnownType(MimeType.PROTO, "Protocol Buffers", listOf("protobuf", "proto"), "proto", listOf("protobuf")),
    KnownType(MimeType.SQL, "SQL", listOf("sql"), "sql", listOf("SQL")),
    KnownType(MimeType.REGEX, "Regular Expression", listOf("regex", "regexp"), null, listOf("RegExp")),
    KnownType(MimeType.TEXT, "Text", listOf("text", "txt", "plaintext"), "txt", listOf("TEXT")),
    KnownType(MimeType.MARKDOWN, "Markdown", listOf("markdown", "md"), "md", listOf("Markdown")),
    KnownType(MimeType.DIFF, "Diff", listOf("diff", "patch"), "diff"),
    KnownType(MimeType.C, "C", listOf("c"), "c", listOf("C")),
    KnownType(MimeType.CPP, "C++", listOf("cpp", "c++", "cc"), "cpp", listOf("C++", "ObjectiveC")),
    KnownType(MimeType.AIDL, "AIDL", listOf("aidl"), "aidl", listOf("AIDL")),
    KnownType(MimeType.AGSL, "AGSL", listOf("agsl"), "agsl", listOf("AGSL")),
    KnownType(MimeType.SHELL, "Shell Script", listOf("shell", "sh", "bash", "zsh"), "sh", listOf("Shell Script")),
    KnownType(MimeType.BATCH, "Batch", listOf("batch", "bat", "cmd"), "bat", listOf("Batch")),
    KnownType(MimeType.POWERSHELL, "PowerShell", listOf("powershell", "ps1"), "ps1", listOf("PowerShell")),
    KnownType(MimeType.PYTHON, "Python", listOf("python", "py"), "py", listOf("Python")),
    KnownType(MimeType.JAVASCRIPT, "JavaScript", listOf("javascript", "js"), "js", listOf("JavaScript")),
    KnownType(MimeType.TYPESCRIPT, "TypeScript", listOf("typescript", "ts"), "ts", listOf("TypeScript")),
    KnownType(MimeType.RUST, "Rust", listOf("rust", "rs"), "rs", listOf("Rust")),
    KnownType(MimeType.DART, "Dart", listOf("dart"), "dart", listOf("Dart")),
    KnownType(MimeType.RUBY, "Ruby", listOf("ruby", "rb"), "rb", listOf("ruby")),
    KnownType(MimeType.PHP, "PHP", listOf("php"), "php", listOf("PHP")),
    KnownType(MimeType.SCALA, "Scala", listOf("scala"), "scala", listOf("Scala")),
    KnownType(MimeType.MATLAB, "MATLAB", listOf("matlab"), "m"),
    KnownType(MimeType.SWIFT, "Swift", listOf("swift"), "swift", listOf("Swift")),
    KnownType(MimeType.XSL, "XSL", listOf("xsl", "xslt"), "xsl"),
    KnownType(MimeType.PNG, "PNG", listOf("png"), "png"),
    KnownType(MimeType.JPEG, "JPEG", listOf("jpeg", "jpg"), "jpg"),
  )

/** The entry for this type: the exact (normalized) type, else its base type. */
private fun MimeType.known(): KnownType? {
  val normalized = normalize()
  return KNOWN_TYPES.firstOrNull { it.mimeType == normalized }
    ?: normalized.base().let { base -> KNOWN_TYPES.firstOrNull { it.mimeType == base } }
}

/** A name to show to users, e.g. "Kotlin"; the type string itself for unknown types. */
fun MimeType.displayName(): String = known()?.displayName ?: mimeType

/** Plain-call form of [MimeType.displayName]. */
@JvmName("displayNameOf")
fun displayName(mimeType: MimeType): String = mimeType.displayName()

/** The language name written after a Markdown code fence, e.g. "kotlin"; null if none is known. */
fun MimeType.markdownLanguageName(): String? = known()?.markdownNames?.first()

/** Plain-call form of [MimeType.markdownLanguageName]. */
@JvmName("markdownLanguageNameOf")
fun markdownLanguageName(mimeType: MimeType): String? = mimeType.markdownLanguageName()

/** The type named by a Markdown code-fence language such as "kotlin" or "kt" (any case). */
fun MimeType.Companion.fromMarkdownLanguageName(name: String): MimeType? {
  val key = name.trim().lowercase()
  if (key.isEmpty()) return null
  return KNOWN_TYPES.firstOrNull { key in it.markdownNames }?.mimeType
}

/** The file extension for files of this type, without the dot, or null if none is known. */
fun MimeType.extension(): String? = known()?.extension

/** Plain-call form of [MimeType.extension]. */
@JvmName("extensionOf")
fun extension(mimeType: MimeType): String? = mimeType.extension()

/** The IDE language for this type, if that language is installed. */
fun MimeType.ideLanguage(): Language? =
  known()?.languageIds?.firstNotNullOfOrNull { Language.findLanguageByID(it) }

/** Plain-call form of [MimeType.ideLanguage]. */
@JvmName("ideLanguageOf")
fun ideLanguage(mimeType: MimeType): Language? = mimeType.ideLanguage()

/** The IDE file type for this type: its language's file type, else the one of its extension. */
fun MimeType.fileType(): FileType? =
  ideLanguage()?.associatedFileType
    ?: extension()?.let { ext ->
      FileTypeRegistry.getInstance().getFileTypeByExtension(ext.substringAfterLast('.')).takeUnless {
        it is UnknownFileType
      }
    }

/** Plain-call form of [MimeType.fileType]. */
@JvmName("fileTypeOf")
fun fileType(mimeType: MimeType): FileType? = mimeType.fileType()

/** The type of an IDE language, trying its base languages when the language itself is unknown. */
fun MimeType.Companion.fromLanguage(language: Language): MimeType? {
  var current: Language? = language
  while (current != null) {
    val id = current.id
    KNOWN_TYPES.firstOrNull { known -> known.languageIds.any { it.equals(id, ignoreCase = true) } }
      ?.let {
        return it.mimeType
      }
    current = current.baseLanguage
  }
  return null
}

/** Types that a file's name decides over its language: manifests, build scripts, ProGuard files. */
private fun typeForFileName(name: String): MimeType? =
  when {
    name == "AndroidManifest.xml" -> MimeType.MANIFEST
    name.endsWith(".gradle.kts") -> MimeType.GRADLE_KTS
    name.endsWith(".gradle") -> MimeType.GRADLE
    name.startsWith("proguard") && name.endsWith(".txt") || name.endsWith(".pro") ->
      MimeType.PROGUARD
    else -> null
  }

private fun typeForExtension(extension: String?): MimeType? {
  val ext = extension?.lowercase() ?: return null
  return KNOWN_TYPES.firstOrNull { it.extension == ext }?.mimeType
}

/** The type of the file holding [element], by its name first and then by its language. */
fun MimeType.Companion.forPsiElement(element: PsiElement): MimeType? =
  ReadAction.compute<MimeType?, RuntimeException> {
    val file = element.containingFile
    file?.name?.let { typeForFileName(it) }
      ?: fromLanguage(file?.language ?: element.language)
      ?: typeForExtension(file?.virtualFile?.extension)
  }

/** The type of [file] in [project], by its name, then its PSI language, then its extension. */
fun MimeType.Companion.forVirtualFile(project: Project, file: VirtualFile): MimeType? =
  typeForFileName(file.name)
    ?: ReadAction.compute<MimeType?, RuntimeException> {
      if (project.isDisposed || !file.isValid) null
      else PsiManager.getInstance(project).findFile(file)?.let { forPsiElement(it) }
    }
    ?: typeForExtension(file.extension)

/** The type of the file open in [editor], or null if the editor has no file or project. */
fun getLanguage(editor: EditorImpl): MimeType? {
  val project = editor.project ?: return null
  val file = editor.virtualFile ?: return null
  return MimeType.forVirtualFile(project, file)
}
