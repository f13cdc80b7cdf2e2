package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType

/** The parameter that gives a base type a special role, as in "text/xml; role=manifest". */
private const val ROLE = "role"

/** Other spellings of the known types, by their lower-case base string. */
private val ALIASES =
  mapOf(
    "text/x-kotlin" to MimeType.KOTLIN,
    "application/x-kotlin" to MimeType.KOTLIN,
    "text/x-java" to MimeType.JAVA,
    "text/x-java-source" to MimeType.JAVA,
    "application/xml" to MimeType.XML,
    "text/x-groovy" to MimeType.GROOVY,
    "application/toml" to MimeType.TOML,
    "text/json" to MimeType.JSON,
    "application/x-protobuf" to MimeType.PROTO,
    "application/sql" to MimeType.SQL,
    "text/x-markdown" to MimeType.MARKDOWN,
    "text/x-patch" to MimeType.DIFF,
    "text/x-csrc" to MimeType.C,
    "text/x-c++src" to MimeType.CPP,
    "text/x-sh" to MimeType.SHELL,
    "application/javascript" to MimeType.JAVASCRIPT,
    "text/typescript" to MimeType.TYPESCRIPT,
    "image/jpg" to MimeType.JPEG,
  )

private fun MimeType.parameters(): Map<String, String> =
  mimeType
    .split(';')
    .drop(1)
    .mapNotNull { param ->
      val name = param.substringBefore('=', "").trim().lowercase()
      if (name.isEmpty()) null else name to param.substringAfter('=').trim().lowercase()
    }
    .toMap()

/** The type without its parameters, e.g. [MimeType.XML] for [MimeType.MANIFEST]. */
fun MimeType.base(): MimeType = MimeType(mimeType.substringBefore(';').trim())

/** Plain-call form of [MimeType.base]. */
@JvmName("baseOf")
fun base(mimeType: MimeType): MimeType = mimeType.base()

/**
 * The canonical form of this type: lower case, other spellings mapped to the known constants and
 * every parameter except the role dropped. Normalizing a normalized type gives it back unchanged.
 */
fun MimeType.normalize(): MimeType {
  val baseString = mimeType.substringBefore(';').trim().lowercase()
  val canonicalBase = ALIASES[baseString]?.mimeType ?: baseString
  val role = parameters()[ROLE] ?: return MimeType(canonicalBase)
  return MimeType("$canonicalBase; $ROLE=$role")
}

/** Plain-call form of [MimeType.normalize]. */
@JvmName("normalizeOf")
fun normalize(mimeType: MimeType): MimeType = mimeType.normalize()

private fun MimeType?.hasBase(base: MimeType): Boolean = this != null && normalize().base() == base

/** Kotlin source, including Kotlin build scripts. False for null. */
fun MimeType?.isKotlin(): Boolean = hasBase(MimeType.KOTLIN)

/** Java source. False for null. */
fun MimeType?.isJava(): Boolean = hasBase(MimeType.JAVA)

/** XML in any role (manifests, resources) and the XML-based formats ("+xml"). False for null. */
fun MimeType?.isXml(): Boolean =
  this != null && (hasBase(MimeType.XML) || normalize().base().mimeType.endsWith("+xml"))

/** A Gradle build script, Groovy or Kotlin. False for null. */
fun MimeType?.isGradle(): Boolean = this != null && parameters()[ROLE] == "gradle"

/** A text type ("text/..."): plain text and the languages written as text. False for null. */
fun MimeType?.isText(): Boolean = this != null && normalize().base().mimeType.startsWith("text/")

/** Property form of [isKotlin]. */
val MimeType.isKotlin: Boolean
  @JvmName("isKotlinProperty") get() = isKotlin()

/** Property form of [isJava]. */
val MimeType.isJava: Boolean
  @JvmName("isJavaProperty") get() = isJava()
