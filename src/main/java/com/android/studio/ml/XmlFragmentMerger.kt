package com.android.studio.ml

import com.android.resources.ResourceFolderType
import com.android.resources.ResourceType
import com.android.utils.XmlUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import java.io.StringWriter
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/** Turns XML snippets of chat answers into manifest entries and resource files, keeping the user's formatting. */
object XmlFragmentMerger {
  private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
  private val NAMESPACES = mapOf(
    "android" to ANDROID_NS,
    "app" to "http://schemas.android.com/apk/res-auto",
    "tools" to "http://schemas.android.com/tools",
  )
  private val APPLICATION_CHILDREN =
    setOf("activity", "activity-alias", "service", "receiver", "provider", "meta-data", "uses-library", "profileable", "property")
  private val MANIFEST_CHILDREN =
    setOf("uses-permission", "uses-permission-sdk-23", "permission", "permission-group", "uses-feature", "uses-sdk", "queries",
          "supports-screens", "instrumentation", "application")
  private val VALUE_TAGS =
    setOf("string", "string-array", "integer-array", "array", "plurals", "color", "dimen", "bool", "integer", "fraction", "style",
          "attr", "declare-styleable", "item", "public", "eat-comment")

  /** The main manifest of [module] (`src/main/AndroidManifest.xml`, else `AndroidManifest.xml` in a content root). */
  fun findManifest(module: Module): PsiFile? {
    val file = ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull {
      it.findFileByRelativePath("src/main/AndroidManifest.xml") ?: it.findChild("AndroidManifest.xml")
    } ?: return null
    val psi = PsiManager.getInstance(module.project).findFile(file) ?: return null
    // An IDE without XML support gives plain-text PSI; the merge below works on the text either way.
    return psi as? XmlFile ?: TextXmlFile(psi)
  }

  private class TextXmlFile(private val file: PsiFile) : XmlFile, PsiFile by file {
    override fun getRootTag(): XmlTag? = null
  }

  /** Adds the elements of the manifest XML [fragment] that [manifest] lacks (same tag and `android:name`). */
  fun mergeManifestFragment(project: Project, manifest: XmlFile, fragment: String) {
    val document = PsiDocumentManager.getInstance(project).getDocument(manifest)
      ?: manifest.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) } ?: return
    val existingText = document.text
    val text = mergeManifestText(existingText, fragment)
    if (text == existingText) return
    val prefix = existingText.commonPrefixWith(text).length
    val suffix = existingText.substring(prefix).commonSuffixWith(text.substring(prefix)).length
    WriteCommandAction.runWriteCommandAction(project) {
      document.replaceString(prefix, existingText.length - suffix, text.substring(prefix, text.length - suffix))
      PsiDocumentManager.getInstance(project).commitDocument(document)
    }
  }

  /** [existingText] (a manifest) with the elements of the manifest XML [fragment] it lacks added. Throws on malformed XML. */
  fun mergeManifestText(existingText: String, fragment: String): String {
    val existing = XmlUtils.parseDocumentSilently(existingText, true)?.documentElement
      ?: throw IllegalArgumentException("The manifest is not well-formed")
    val addition = XmlUtils.parseDocumentSilently(inferFullFragment(fragment), true)?.documentElement
      ?.takeIf { it.tagName == "manifest" } ?: throw IllegalArgumentException("Not a manifest fragment")
    val indent = indentUnit(existingText)
    val existingApplication = existing.childElements().firstOrNull { it.tagName == "application" }
    // Each step finds its anchor in the text as changed so far; anchors are tags, not offsets.
    var text = existingText
    for (element in addition.childElements()) {
      if (element.tagName == "application" && existingApplication != null) {
        for (child in element.childElements().filter { !existingApplication.hasChildLike(it) }) {
          if (!text.contains("</application>")) {
            // <application ... /> gets a closing tag so it can hold children.
            val tag = Regex("""<application\b[^>]*?/>""").find(text) ?: break
            val lineStart = text.lastIndexOf('\n', tag.range.first - 1) + 1
            val lineIndent = text.substring(lineStart, tag.range.first).takeWhile { it == ' ' || it == '\t' }
            text = text.replaceRange(tag.range.last - 1..tag.range.last, ">\n$lineIndent</application>")
          }
          val close = text.lastIndexOf("</application>")
          text = insertBeforeClose(text, close, serialize(child), indent)
        }
      } else if (!existing.hasChildLike(element)) {
        val application = text.indexOf("<application")
        text = if (application >= 0 && element.tagName != "application") insertBeforeSibling(text, application, serialize(element))
        else insertBeforeClose(text, text.lastIndexOf("</manifest>").takeIf { it >= 0 } ?: continue, serialize(element), indent)
      }
    }
    return text
  }

  /** [text] with [element] on lines of its own before the closing tag at [close], one [indent] deeper than the tag. */
  private fun insertBeforeClose(text: String, close: Int, element: String, indent: String): String {
    val lineStart = text.lastIndexOf('\n', close - 1) + 1
    val before = text.substring(lineStart, close)
    val closeIndent = before.takeWhile { it == ' ' || it == '\t' }
    val body = element.prependIndent(closeIndent + indent)
    return if (before.isBlank()) text.substring(0, lineStart) + body + "\n" + text.substring(lineStart)
    else text.substring(0, close) + "\n" + body + "\n" + closeIndent + text.substring(close)
  }

  /** [text] with [element] on lines of its own before the sibling tag at [at], with the same indent. */
  private fun insertBeforeSibling(text: String, at: Int, element: String): String {
    val lineStart = text.lastIndexOf('\n', at - 1) + 1
    val before = text.substring(lineStart, at)
    return if (before.isBlank()) text.substring(0, lineStart) + element.prependIndent(before) + "\n" + text.substring(lineStart)
    else text.substring(0, at) + element + "\n" + text.substring(at)
  }

  /** The resource folder [fragment] (a full resource file) belongs in, from its root element; null for a manifest. */
  fun guessResourceFolderType(fragment: String): ResourceFolderType? {
    val root = XmlUtils.parseDocumentSilently(fragment, true)?.documentElement ?: return null
    val tag = root.tagName
    return when {
      tag == "resources" -> ResourceFolderType.VALUES
      tag == "manifest" -> null
      tag == "selector" && root.childElements().any { it.hasAttributeNS(ANDROID_NS, "color") } -> ResourceFolderType.COLOR
      tag in setOf("vector", "shape", "selector", "layer-list", "bitmap", "nine-patch", "ripple", "animated-vector", "inset", "clip",
                   "scale", "level-list", "transition", "animated-selector", "adaptive-icon", "animation-list") ->
        if (tag == "scale" && root.hasAttributeNS(ANDROID_NS, "fromXScale")) ResourceFolderType.ANIM else ResourceFolderType.DRAWABLE
      tag in setOf("set", "alpha", "translate", "rotate", "layoutAnimation", "gridLayoutAnimation") ->
        if (root.childElements().any { it.tagName == "objectAnimator" || it.tagName == "animator" }) ResourceFolderType.ANIMATOR
        else ResourceFolderType.ANIM
      tag in setOf("objectAnimator", "animator", "propertyValuesHolder") -> ResourceFolderType.ANIMATOR
      tag.endsWith("Interpolator") -> ResourceFolderType.INTERPOLATOR
      tag in setOf("transitionSet", "transitionManager", "fade", "slide", "explode", "changeBounds", "autoTransition") ->
        ResourceFolderType.TRANSITION
      tag == "menu" -> ResourceFolderType.MENU
      tag == "navigation" -> ResourceFolderType.NAVIGATION
      tag == "font-family" -> ResourceFolderType.FONT
      tag in setOf("PreferenceScreen", "appwidget-provider", "paths", "network-security-config", "data-extraction-rules",
                   "full-backup-content", "searchable", "locale-config", "shortcuts", "accessibility-service") -> ResourceFolderType.XML
      else -> ResourceFolderType.LAYOUT
    }
  }

  /**
   * [fragment] as a whole XML file: without an XML declaration or "..." placeholder lines, loose manifest or value
   * elements wrapped in `<manifest>` (and `<application>`) or `<resources>`, and the usual namespaces declared.
   */
  fun inferFullFragment(fragment: String): String {
    val text = fragment.lines().filterNot { it.trim() == "..." || it.trim() == "…" }.joinToString("\n").trim()
      .replace(Regex("""^<\?xml[^>]*\?>\s*"""), "")
    val tags = Regex("""<([\w:.\-]+)""").findAll(text.replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), ""))
      .map { it.groupValues[1] }.toList()
    val first = tags.firstOrNull() ?: return text
    val wrapped = when {
      first == "manifest" || first == "resources" -> text
      first in APPLICATION_CHILDREN -> "<manifest>\n    <application>\n${text.prependIndent("        ")}\n    </application>\n</manifest>"
      first in MANIFEST_CHILDREN -> "<manifest>\n${text.prependIndent("    ")}\n</manifest>"
      first in VALUE_TAGS -> "<resources>\n${text.prependIndent("    ")}\n</resources>"
      else -> text
    }
    return declareNamespaces(wrapped)
  }

  /** The full, well-formed XML file for [fragment], or null when it is not well-formed. */
  fun cleanupXmlFragment(project: Project, fragment: String): String? {
    val full = inferFullFragment(fragment)
    return full.takeIf { XmlUtils.parseDocumentSilently(it, true) != null }
  }

  /**
   * [existing] values file text with the resources of [fragment] added before `</resources>`; a resource of the same
   * kind and name is replaced. Throws when either is not a well-formed `<resources>` file.
   */
  fun mergeValueResources(project: Project, existing: String, fragment: String): String {
    XmlUtils.parseDocumentSilently(existing, true)?.documentElement?.takeIf { it.tagName == "resources" }
      ?: throw IllegalArgumentException("The existing resource file is not a well-formed <resources> file")
    val addition = XmlUtils.parseDocumentSilently(inferFullFragment(fragment), true)?.documentElement
      ?.takeIf { it.tagName == "resources" } ?: throw IllegalArgumentException("The XML is not a well-formed list of resources")
    var result = existing
    val indent = indentUnit(existing)
    for (element in addition.childElements()) {
      val name = element.getAttribute("name")
      val serialized = serialize(element)
      val type = ResourceType.fromXmlTag(element)
      val same = Regex("""<(${Regex.escape(element.tagName)})\b[^>]*\bname\s*=\s*"${Regex.escape(name)}"[^>]*?(/>|>.*?</\1\s*>)""", RegexOption.DOT_MATCHES_ALL)
        .find(result)?.takeIf { name.isNotEmpty() && type != null }
      result = if (same != null) {
        val lineStart = result.lastIndexOf('\n', same.range.first - 1) + 1
        val lineIndent = result.substring(lineStart, same.range.first).takeWhile { it == ' ' || it == '\t' }
        result.replaceRange(same.range, serialized.prependIndent(lineIndent).trimStart())
      } else {
        val close = result.lastIndexOf("</resources>").takeIf { it >= 0 } ?: throw IllegalArgumentException("No </resources> tag")
        insertBeforeClose(result, close, serialized, indent)
      }
    }
    return result
  }

  private fun declareNamespaces(xml: String): String {
    val rootStart = Regex("""<([\w:.\-]+)""").find(xml) ?: return xml
    val used = NAMESPACES.filterKeys { prefix -> xml.contains("$prefix:") && !xml.contains("xmlns:$prefix=") }
    if (used.isEmpty()) return xml
    val declarations = used.entries.joinToString("") { (prefix, uri) -> " xmlns:$prefix=\"$uri\"" }
    val at = rootStart.range.last + 1
    return xml.substring(0, at) + declarations + xml.substring(at)
  }

  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

  /** Whether this element has a child with [other]'s tag and `android:name` (or, without a name, the same text). */
  private fun Element.hasChildLike(other: Element): Boolean {
    val name = other.getAttributeNS(ANDROID_NS, "name")
    return childElements().any {
      it.tagName == other.tagName &&
        if (name.isNotEmpty()) it.getAttributeNS(ANDROID_NS, "name") == name else serialize(it) == serialize(other)
    }
  }

  /** The XML text of [element], without namespace declarations its file already has. */
  private fun serialize(element: Element): String {
    val transformer = TransformerFactory.newInstance().newTransformer()
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
    val writer = StringWriter()
    transformer.transform(DOMSource(element), StreamResult(writer))
    var text = writer.toString()
    for ((prefix, uri) in NAMESPACES) text = text.replace(" xmlns:$prefix=\"$uri\"", "")
    return text.trim()
  }

  private fun indentUnit(text: String): String =
    " ".repeat(text.lineSequence().map { line -> line.takeWhile { it == ' ' }.length }.filter { it > 0 }.minOrNull() ?: 4)

}
