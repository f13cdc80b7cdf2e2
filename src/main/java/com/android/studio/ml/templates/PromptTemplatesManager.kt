/*
 * Stores prompt templates at two scopes: application-wide in app.prompts.xml and per project in
 * project.prompts.xml. Each scope is a persistent component seeded with the same three default
 * templates. This project service merges both into a Templates map keyed by PromptTemplateScheme,
 * copying each template on load and again on save. Callers therefore edit detached copies and must
 * call saveState to persist them. getStateModificationCount lets callers detect changes, and
 * validate checks names before saving.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.PromptLibraryEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class PromptTemplatesManager(val project: Project)
{
    companion object
    {
        @JvmStatic
        fun getInstance(project: Project): PromptTemplatesManager = project.getService(
            PromptTemplatesManager::class.java)

        // Defaults used only when app.prompts.xml holds no saved state.
        private fun initialIdeState() = TemplatesState().apply {
            prompts.add(PromptTemplate("Explain this code", "Explain next code: \n \$SELECTION"))
            prompts.add(PromptTemplate("Summarize this file", "Summarize this file in a couple of lines\n \$CURRENT_FILE"))
            prompts.add(PromptTemplate("Summarize this code", "Summarize this code in a couple of lines\n \$SELECTION"))
        }

        private fun initialProjectState() = TemplatesState().apply {
            prompts.add(PromptTemplate("Explain this code", "Explain next code: \n \$SELECTION"))
            prompts.add(PromptTemplate("Summarize this file", "Summarize this file in a couple of lines\n \$CURRENT_FILE"))
            prompts.add(PromptTemplate("Summarize this code", "Summarize this code in a couple of lines\n \$SELECTION"))
        }
    }

    /**
     * Both components share the state name PromptTemplates but write to different storage files.
     */
    @Service(Service.Level.APP)
    @State(name = "PromptTemplates", storages = [Storage("app.prompts.xml")])
    class AppPromptPromptTemplatesManager : SimplePersistentStateComponent<TemplatesState>(initialIdeState())

    /**
     *  Manages project scoped templates.
     */
    @Service(Service.Level.PROJECT)
    @State(name = "PromptTemplates", storages = [Storage("project.prompts.xml")])
    class ProjectPromptPromptTemplatesManager(private val project: Project) : SimplePersistentStateComponent<TemplatesState>(initialProjectState())

    /**
     * Persistent state of the prompt templates.
     */
    class TemplatesState : BaseState()
    {
        /**
         * The list is kept by BaseState's delegated property, so it is persisted and its changes
         * are tracked.
         */
        var prompts by list<PromptTemplate>()
    }

    private fun ideManager() = ApplicationManager.getApplication().getService(AppPromptPromptTemplatesManager::class.java)

    private fun projectManager() = project.getService(ProjectPromptPromptTemplatesManager::class.java)

    fun loadState(): Templates
    {
        return Templates()
            .apply {
                // copy() yields new template objects, and every field is a String or Boolean, so
                // edits to loaded templates do not touch the stored state until saveState.
                this.values[PromptTemplateScheme.IDE] = ideManager().state.prompts.map { pt -> pt.copy() }.toMutableList()
                this.values[PromptTemplateScheme.Project] = projectManager().state.prompts.map { pt -> pt.copy() }.toMutableList()
            }
    }

    fun saveState(templates: Templates)
    {
        // A scheme missing from the map stores an empty list, which clears that scope's templates.
        this.ideManager().state.prompts = (templates.values[PromptTemplateScheme.IDE] ?: arrayListOf()).map { it.copy() }.toMutableList()
        this.projectManager().state.prompts = (templates.values[PromptTemplateScheme.Project] ?: arrayListOf()).map { it.copy() }.toMutableList()
        MetricsReporter.getInstance().logPromptLibraryEvent(PromptLibraryEvent.PromptLibraryUpdate(templates.count()))
    }

    /**
     * The sum grows whenever either component's state is modified, so comparing two readings shows
     * whether anything changed in between.
     */
    fun getStateModificationCount() = ideManager().stateModificationCount + projectManager().stateModificationCount

    /**
     * Returns one entry per failing template, at most one error each, checked in the order blank
     * name, name longer than 200 characters, then duplicate. For names "A", "", "A", the result is
     * ("", EmptyName) and (second "A", DuplicateName). An empty input gives an empty result.
     */
    fun validate(templates: List<PromptTemplate>): List<Pair<PromptTemplate, ValidationError>> {
        val result = arrayListOf<Pair<PromptTemplate, ValidationError>>()

        var allNames = hashSetOf<String>()
        for (src in templates) {
            if (src.name.isBlank()) {
                result.add(Pair(src, ValidationError.EmptyName))
                continue
            }
            if (src.name.length > 200) {
                result.add(Pair(src, ValidationError.NameTooLong))
                continue
            }
            // Duplicates compare exact, case-sensitive names. The first occurrence is accepted and
            // later ones are flagged, while blank or too-long names never enter the set.
            if (!allNames.add(src.name)) {
                result.add(Pair(src, ValidationError.DuplicateName))
            }
        }
        return result
    }
}
