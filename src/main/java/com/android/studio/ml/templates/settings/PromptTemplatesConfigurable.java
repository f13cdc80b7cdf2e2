/*
 * Provides and runs the prompt template settings page, shown only when the prompt library flag is
 * enabled. createComponent builds a PromptTemplatesSettingsComponent owned by a fresh Disposable.
 * isModified, apply and reset compare, save or reload that component's state against
 * PromptTemplatesManager. apply first validates the templates of every scheme and stops at the
 * first invalid one. disposeUIResources disposes the component's resources and drops it, after
 * which isModified reports false.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.SmlBundle;
import com.android.studio.ml.bot.StudioBotFlags;
import com.android.studio.ml.templates.PromptTemplate;
import com.android.studio.ml.templates.PromptTemplateScheme;
import com.android.studio.ml.templates.PromptTemplatesManager;
import com.android.studio.ml.templates.Templates;
import com.android.studio.ml.templates.ValidationError;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ConfigurableWithId;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import kotlin.Pair;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PromptTemplatesConfigurable extends ConfigurableProvider implements ConfigurableWithId, Configurable.VariableProjectAppLevel {

  private final Project project;
  // Disposable of swing objects, such as text editors
  private Disposable myDisposable;
  private PromptTemplatesSettingsComponent mySettingsComponent;

  public PromptTemplatesConfigurable(Project project) {
    this.project = project;
  }

  public static void addPromptAndOpenForEdit(Project project, String newPrompt) {
    PromptTemplatesConfigurable configurable = new PromptTemplatesConfigurable(project);
    // The callback reads mySettingsComponent, which only createComponent sets, so it relies on the
    // dialog having built the component before running it.
    ShowSettingsUtil.getInstance().editConfigurable(
      project,
      configurable,
      () -> configurable.mySettingsComponent.addNew(newPrompt));
  }

  @Override
  public @Nullable Configurable createConfigurable() {
    // The provider returns itself as the configurable, so provider and page share one instance.
    return canCreateConfigurable() ? this : null;
  }

  @Override
  public boolean canCreateConfigurable() {
    return StudioBotFlags.Companion.isPromptLibraryEnabled();
  }

  @Override
  public String getDisplayName() {
    return SmlBundle.message("sml.studiobot.settings.prompt.templates.display.name");
  }

  @Override
  public @Nullable JComponent createComponent() {
    myDisposable = Disposer.newDisposable();
    mySettingsComponent = new PromptTemplatesSettingsComponent(project, myDisposable);
    return mySettingsComponent.getPanel();
  }

  @Override
  public @NotNull @NonNls String getId() {
    return "prompt.templates.configurable";
  }

  @Override
  @SuppressWarnings({"RedundantIfStatement"})
  public boolean isProjectLevel() {
    // The default project and a missing project are treated as application level.
    if (project == null || project.isDefault()) return false;
    return true;
  }

  @Override
  public boolean isModified() {
    if (mySettingsComponent == null) {
      return false;
    }
    Templates persistedState = PromptTemplatesManager.getInstance(project).loadState();
    Templates uiState = mySettingsComponent.getState();
    // Any difference in Templates equality, such as a renamed or reordered template, marks the
    // page modified.
    return !Objects.equals(uiState, persistedState);
  }

  @Override
  public void apply() throws ConfigurationException {
    Templates uiState = mySettingsComponent.getState();
    // Throws before saving, so an invalid state is never persisted.
    checkCanApply(uiState);
    PromptTemplatesManager.getInstance(project).saveState(uiState);
  }

  @Override
  public void reset() {
    Templates persistedState = PromptTemplatesManager.getInstance(project).loadState();
    mySettingsComponent.reset(persistedState);
  }

  @Override
  public void disposeUIResources() {
    if (myDisposable != null) {
      // Disposing this releases what the settings component registered on it, such as its text
      // editors.
      Disposer.dispose(myDisposable);
    }
    myDisposable = null;
    mySettingsComponent = null;
  }

  private void checkCanApply(Templates updatedState) throws ConfigurationException {
    // Schemes are checked in PromptTemplateScheme declaration order, and only the first invalid
    // template of the first failing scheme is reported.
    for (PromptTemplateScheme scheme : PromptTemplateScheme.values()) {
      List<PromptTemplate> templates = updatedState.getTemplates(scheme);
      List<Pair<PromptTemplate, ValidationError>> invalidTemplates =
        PromptTemplatesManager.getInstance(project).validate(templates);
      if (!invalidTemplates.isEmpty()) {
        // If there are any invalid items, Identify the item with the validation error
        PromptTemplate itemWithError = invalidTemplates.get(0).getFirst();
        String errorString = switch (invalidTemplates.get(0).getSecond()) {
          case EmptyName -> SmlBundle.message("sml.studiobot.settings.prompt.templates.error.empty.name");
          case NameTooLong -> SmlBundle.message("sml.studiobot.settings.prompt.templates.error.name.too.long");
          case DuplicateName -> SmlBundle.message("sml.studiobot.settings.prompt.templates.error.duplicate.name", itemWithError.getName());
        };
        // Moves focus to the bad name before the exception shows the error message.
        mySettingsComponent.focusToTemplateNameField(scheme, itemWithError);
        throw new ConfigurationException(errorString);
      }
    }
  }
}
