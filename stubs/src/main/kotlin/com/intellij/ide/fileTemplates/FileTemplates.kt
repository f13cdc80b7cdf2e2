// Stand-in for the IntelliJ Platform's file templates (host, not served): internal templates read from `fileTemplates/internal/`.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.project.Project

interface FileTemplate {
  val name: String
  val extension: String
  val text: String
}

class FileTemplateManager private constructor() {
  private class Template(override val name: String, override val extension: String, override val text: String) : FileTemplate

  /** The internal template [templateName], from `fileTemplates/internal/<name>.<extension>.ft` on the classpath. */
  fun getInternalTemplate(templateName: String): FileTemplate {
    val loader = javaClass.classLoader
    for (extension in listOf("java", "kt", "xml", "txt")) {
      val text = loader.getResource("fileTemplates/internal/$templateName.$extension.ft")?.readText() ?: continue
      return Template(templateName, extension, text)
    }
    throw IllegalStateException("Template not found: $templateName")
  }

  companion object {
    private val INSTANCE = FileTemplateManager()
    @JvmStatic fun getInstance(project: Project): FileTemplateManager = INSTANCE
  }
}
