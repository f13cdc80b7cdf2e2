// Stand-in for the IntelliJ Platform's settings storage (host, not served): the state bean of one @State component in
// its @Storage file, as <application><component name=…><option name=… value=…/></component></application>, under the
// folder of the system property idea.config.path (default ~/.sml-host/config). Bean properties (getter and setter) of
// strings, numbers, booleans, enums, and lists of those or of beans are kept.
package com.intellij.openapi.components

import com.intellij.openapi.diagnostic.Logger
import java.beans.Introspector
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

internal class StateStorage private constructor(private val file: Path, private val componentName: String) {
  @Volatile private var reading = false

  /** Fills [bean] from the file, if the file holds this component. */
  fun read(bean: Any) {
    val component = load()?.let { doc -> components(doc).firstOrNull { it.getAttribute("name") == componentName } } ?: return
    reading = true
    try {
      readBean(component, bean)
    } catch (e: Exception) {
      LOG.warn("Can't read $componentName from $file", e)
    } finally {
      reading = false
    }
  }

  /** Writes [bean] into the file, keeping the other components stored there. */
  fun write(bean: Any) {
    if (reading) return
    // Each change goes to disk at once, under one lock shared by all components; the platform's
    // store keeps changes in memory and saves them later, on a settings save or at exit.
    synchronized(LOCK) { writeNow(bean) }
  }

  private fun writeNow(bean: Any) {
    try {
      val doc = load() ?: newDocument().apply { appendChild(createElement("application")) }
      components(doc).filter { it.getAttribute("name") == componentName }.forEach { it.parentNode.removeChild(it) }
      val component = doc.createElement("component").apply { setAttribute("name", componentName) }
      writeBean(doc, component, bean)
      doc.documentElement.appendChild(component)
      Files.createDirectories(file.parent)
      val tmp = file.resolveSibling("${file.fileName}.tmp")
      TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(OutputKeys.INDENT, "yes")
        setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
      }.transform(DOMSource(doc), StreamResult(tmp.toFile()))
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: Exception) {
      LOG.warn("Can't write $componentName to $file", e)
    }
  }

  private fun load(): Document? =
    if (Files.isRegularFile(file)) {
      try {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).also { stripBlanks(it.documentElement) }
      } catch (e: Exception) {
        LOG.warn("Can't parse $file", e)
        null
      }
    } else null

  /** Drops the indentation text, so that writing again indents afresh. */
  private fun stripBlanks(node: Node) {
    for (child in (0 until node.childNodes.length).map { node.childNodes.item(it) }) {
      if (child.nodeType == Node.TEXT_NODE && child.textContent.isBlank()) node.removeChild(child) else stripBlanks(child)
    }
  }

  private fun components(doc: Document): List<Element> = doc.documentElement.children("component")

  private fun properties(c: Class<*>) =
    Introspector.getBeanInfo(c).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }

  private fun writeBean(doc: Document, parent: Element, bean: Any) {
    for (p in properties(bean.javaClass)) {
      // Every non-null property is written, including those still at their defaults; the
      // platform's serializer for BaseState leaves default values out of the file.
      val value = p.readMethod.invoke(bean) ?: continue
      val option = doc.createElement("option").apply { setAttribute("name", p.name) }
      if (value is List<*>) {
        val list = doc.createElement("list")
        value.filterNotNull().forEach { item ->
          list.appendChild(
            if (isSimple(item.javaClass)) doc.createElement("item").apply { setAttribute("value", item.toString()) }
            else doc.createElement(item.javaClass.simpleName).also { writeBean(doc, it, item) }
          )
        }
        option.appendChild(list)
      } else {
        option.setAttribute("value", (value as? Enum<*>)?.name ?: value.toString())
      }
      parent.appendChild(option)
    }
  }

  private fun readBean(element: Element, bean: Any) {
    val options = element.children("option").associateBy { it.getAttribute("name") }
    for (p in properties(bean.javaClass)) {
      val option = options[p.name] ?: continue
      val type = p.readMethod.genericReturnType
      val list = option.children("list").firstOrNull()
      val value = if (list != null) {
        val itemClass = ((type as? ParameterizedType)?.actualTypeArguments?.firstOrNull()).rawClass() ?: continue
        list.children().map { item ->
          if (isSimple(itemClass)) parse(item.getAttribute("value"), itemClass)
          else itemClass.getDeclaredConstructor().newInstance().also { readBean(item, it) }
        }.toMutableList()
      } else {
        parse(option.getAttribute("value"), type.rawClass() ?: continue)
      }
      p.writeMethod.invoke(bean, value)
    }
  }

  private fun Type?.rawClass(): Class<*>? = when (this) {
    is Class<*> -> this
    is ParameterizedType -> rawType as? Class<*>
    is java.lang.reflect.WildcardType -> upperBounds.firstOrNull().rawClass()
    else -> null
  }

  private fun isSimple(c: Class<*>) =
    c.isPrimitive || c.isEnum || c == String::class.java || c == java.lang.Boolean::class.java ||
      Number::class.java.isAssignableFrom(c)

  private fun parse(text: String, c: Class<*>): Any? = when {
    c == String::class.java -> text
    c == java.lang.Boolean::class.java || c == java.lang.Boolean.TYPE -> text.toBoolean()
    c == java.lang.Integer::class.java || c == Integer.TYPE -> text.toInt()
    c == java.lang.Long::class.java || c == java.lang.Long.TYPE -> text.toLong()
    c == java.lang.Double::class.java || c == java.lang.Double.TYPE -> text.toDouble()
    c == java.lang.Float::class.java || c == java.lang.Float.TYPE -> text.toFloat()
    c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == text }
    else -> null
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  companion object {
    private val LOG = Logger.getInstance(StateStorage::class.java)
    /** Components may share a file: one write at a time. */
    private val LOCK = Any()

    /** The storage of [componentClass], or null when it has no @State. */
    fun of(componentClass: Class<*>): StateStorage? {
      val state = componentClass.getAnnotation(State::class.java) ?: return null
      val fileName = state.storages.firstOrNull()?.value?.takeIf { it.isNotBlank() } ?: "${state.name}.xml"
      return StateStorage(configDir().resolve(fileName), state.name)
    }

    private fun configDir(): Path =
      System.getProperty("idea.config.path")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), ".sml-host", "config")

    private fun newDocument(): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
  }
}
