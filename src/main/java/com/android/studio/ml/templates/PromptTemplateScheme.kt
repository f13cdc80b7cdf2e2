package com.android.studio.ml.templates

import com.intellij.openapi.options.Scheme

/** Where a prompt template is stored: for every project of the IDE, or for the current project only. */
enum class PromptTemplateScheme : Scheme {
  IDE,
  Project;

  override fun getName(): String = name
}
