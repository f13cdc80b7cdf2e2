/*
 * Represents a content type as its plain string, so the companion constants are shared well-known
 * values and not a closed set: any other string builds an instance too. Equality and hash code
 * both come from the string alone, which lets instances serve as map keys and set members.
 */
package com.android.tools.idea.studiobot

/**
 * A language or content type, written as a MIME type string such as "text/kotlin". Parameters
 * after a ';' refine a base type, e.g. "text/xml; role=manifest" is XML in the role of an Android
 * manifest. Two instances are equal when their strings are equal.
 */
class MimeType(val mimeType: String) {
  /**
   * The match is exact and case- and space-sensitive. For example, "text/xml;role=manifest" does
   * not equal MANIFEST, whose string has a space after the ';'.
   */
  override fun equals(other: Any?): Boolean = other is MimeType && other.mimeType == mimeType

  override fun hashCode(): Int = mimeType.hashCode()

  /**
   * Returns the raw string, so string templates and logs show, for example, text/kotlin.
   */
  override fun toString(): String = mimeType

  companion object {
    @JvmField val KOTLIN = MimeType("text/kotlin")
    @JvmField val JAVA = MimeType("text/java")
    @JvmField val XML = MimeType("text/xml")
    @JvmField val SVG = MimeType("image/svg+xml")
    /**
     * Shares XML's base type but is a distinct value, because equality compares the whole string,
     * parameter included.
     */
    @JvmField val MANIFEST = MimeType("text/xml; role=manifest")
    /**
     * The same role on two base types keeps Groovy and Kotlin build scripts apart, and neither
     * equals GROOVY or KOTLIN.
     */
    @JvmField val GRADLE = MimeType("text/groovy; role=gradle")
    @JvmField val GRADLE_KTS = MimeType("text/kotlin; role=gradle")
    @JvmField val GROOVY = MimeType("text/groovy")
    @JvmField val PROGUARD = MimeType("text/x-proguard")
    @JvmField val TOML = MimeType("text/toml")
    @JvmField val JSON = MimeType("application/json")
    @JvmField val PROPERTIES = MimeType("text/x-java-properties")
    @JvmField val PROTO = MimeType("text/x-protobuf")
    @JvmField val SQL = MimeType("text/x-sql")
    @JvmField val REGEX = MimeType("text/x-regex")
    @JvmField val TEXT = MimeType("text/plain")
    @JvmField val MARKDOWN = MimeType("text/markdown")
    @JvmField val DIFF = MimeType("text/x-diff")
    @JvmField val C = MimeType("text/x-c")
    @JvmField val CPP = MimeType("text/x-c++")
    @JvmField val AIDL = MimeType("text/x-aidl")
    @JvmField val AGSL = MimeType("text/x-agsl")
    @JvmField val SHELL = MimeType("application/x-sh")
    @JvmField val BATCH = MimeType("application/x-bat")
    @JvmField val POWERSHELL = MimeType("application/x-powershell")
    @JvmField val PYTHON = MimeType("text/x-python")
    @JvmField val JAVASCRIPT = MimeType("text/javascript")
    @JvmField val TYPESCRIPT = MimeType("application/typescript")
    @JvmField val RUST = MimeType("text/x-rust")
    @JvmField val DART = MimeType("application/dart")
    @JvmField val RUBY = MimeType("text/x-ruby")
    @JvmField val PHP = MimeType("application/x-httpd-php")
    @JvmField val SCALA = MimeType("text/x-scala")
    @JvmField val MATLAB = MimeType("text/x-matlab")
    @JvmField val SWIFT = MimeType("text/x-swift")
    @JvmField val XSL = MimeType("application/xslt+xml")
    @JvmField val PNG = MimeType("image/png")
    @JvmField val JPEG = MimeType("image/jpeg")
  }
}
