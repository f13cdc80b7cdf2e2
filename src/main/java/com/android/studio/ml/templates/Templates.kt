package com.android.studio.ml.templates

/**
 * The prompt templates of both schemes, as loaded from and saved to PromptTemplatesManager. Equal when every scheme
 * holds equal templates in the same order.
 */
class Templates {
  val values: MutableMap<PromptTemplateScheme, MutableList<PromptTemplate>> =
    PromptTemplateScheme.entries.associateWithTo(LinkedHashMap()) { mutableListOf() }

  /** The live list of [scheme]: changes to it change this state. */
  fun getTemplates(scheme: PromptTemplateScheme): MutableList<PromptTemplate> = values.getOrPut(scheme) { mutableListOf() }

  fun add(scheme: PromptTemplateScheme, template: PromptTemplate) {
    getTemplates(scheme).add(template)
  }

  fun remove(scheme: PromptTemplateScheme, template: PromptTemplate) {
    // By identity, so removing one of two equal templates removes the one the user picked.
    getTemplates(scheme).let { list -> list.indexOfFirst { it === template }.takeIf { it >= 0 }?.let(list::removeAt) }
  }

  /** A template that is not yet in any scheme. */
  fun newPromptTemplate(name: String, enabled: Boolean = true): PromptTemplate = PromptTemplate(name = name, enabled = enabled)

  fun count(): Int = values.values.sumOf { it.size }

  fun hasPrompts(withDefaults: Boolean): Boolean = getEffectivePrompts(withDefaults).isNotEmpty()

  /**
   * The enabled templates the prompt library offers, sorted by name: the project's, plus with [withDefaults] the
   * IDE-wide ones (the defaults every project starts from) that no project template of the same name overrides.
   */
  fun getEffectivePrompts(withDefaults: Boolean): List<PromptTemplate> {
    val project = getTemplates(PromptTemplateScheme.Project).filter { it.enabled }
    val names = project.mapTo(HashSet()) { it.name }
    val ide = if (withDefaults) getTemplates(PromptTemplateScheme.IDE).filter { it.enabled && it.name !in names } else emptyList()
    return (project + ide).distinctBy { it.name }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
  }

  override fun equals(other: Any?): Boolean =
    other is Templates && PromptTemplateScheme.entries.all { values[it].orEmpty() == other.values[it].orEmpty() }

  override fun hashCode(): Int = PromptTemplateScheme.entries.sumOf { values[it].orEmpty().hashCode() }
}
