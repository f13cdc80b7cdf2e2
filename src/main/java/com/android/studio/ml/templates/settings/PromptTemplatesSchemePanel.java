/*
 * Scheme selector for prompt templates, with the toolbar hidden so the only action left is
 * switching schemes. The Model answers false to every can-edit query and throws on removal, and it
 * marks only PromptTemplateScheme.Project as a project scheme. The scheme actions forward each
 * non-null scheme change to the SchemeChangeListener passed in, and they throw
 * UnsupportedOperationException for reset, duplicate and rename.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.SmlBundle;
import com.android.studio.ml.templates.PromptTemplateScheme;
import com.intellij.application.options.schemes.AbstractSchemeActions;
import com.intellij.application.options.schemes.SchemesModel;
import com.intellij.application.options.schemes.SimpleSchemesPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Displays the current template scheme and reports scheme changes. Schemes cannot be added, removed, reset, renamed or
 * duplicated here, so the toolbar is hidden.
 */
public class PromptTemplatesSchemePanel extends SimpleSchemesPanel<PromptTemplateScheme> {

  @Nls
  @Override
  protected @NotNull String getSchemeTypeName() {
    return SmlBundle.message("sml.studiobot.settings.prompt.templates.scheme.name");
  }

  /**
   * Model that refuses every edit to schemes.
   */
  private final Model model;

  /**
   * Receives the scheme the user switches to.
   */
  private final SchemeChangeListener changeListener;

  @FunctionalInterface
  public interface SchemeChangeListener {
    void onSchemeChanged(@NotNull PromptTemplateScheme scheme);
  }

  public PromptTemplatesSchemePanel(SchemeChangeListener changeListener) {
    super();
    this.changeListener = changeListener;
    model = new Model();
    // Hiding the toolbar removes the controls for the operations that Model refuses and the
    // actions reject.
    disableNotImplementedActions();
  }

  private void disableNotImplementedActions() {
    JComponent toolbar = getToolbar();
    toolbar.setVisible(false);
  }

  @NotNull
  @Override
  public SchemesModel<PromptTemplateScheme> getModel() {
    return model;
  }

  /**
   * Enables the split into project and application schemes, which Model.isProjectScheme decides.
   */
  @Override
  protected boolean supportsProjectSchemes() {
    return true;
  }

  @Override
  protected boolean highlightNonDefaultSchemes() {
    return true;
  }

  @Override
  public boolean useBoldForNonRemovableSchemes() {
    return true;
  }

  @Override
  protected @NotNull AbstractSchemeActions<PromptTemplateScheme> createSchemeActions() {
    return new AbstractSchemeActions<>(this) {
      @Override
      protected void resetScheme(@NotNull PromptTemplateScheme scheme) {
        throw new UnsupportedOperationException();
      }

      @Override
      protected void duplicateScheme(@NotNull PromptTemplateScheme scheme, @NotNull String newName) {
        throw new UnsupportedOperationException();
      }

      @Override
      protected void onSchemeChanged(@Nullable PromptTemplateScheme scheme) {
        // Null changes are dropped, so the listener always gets a real scheme.
        if (scheme != null) {
          changeListener.onSchemeChanged(scheme);
        }
      }

      @Override
      protected void renameScheme(@NotNull PromptTemplateScheme scheme, @NotNull String newName) {
        throw new UnsupportedOperationException();
      }

      @Override
      protected @NotNull Class<PromptTemplateScheme> getSchemeType() {
        return PromptTemplateScheme.class;
      }
    };
  }

  /**
   * Fixed set of schemes: nothing can be duplicated, reset, deleted or renamed.
   */
  static class Model implements SchemesModel<PromptTemplateScheme> {

    @Override
    public boolean canDuplicateScheme(@NotNull PromptTemplateScheme scheme) {
      return false;
    }

    @Override
    public boolean canResetScheme(@NotNull PromptTemplateScheme scheme) {
      return false;
    }

    @Override
    public boolean canDeleteScheme(@NotNull PromptTemplateScheme scheme) {
      return false;
    }

    @Override
    public boolean isProjectScheme(@NotNull PromptTemplateScheme scheme) {
      return scheme == PromptTemplateScheme.Project;
    }

    @Override
    public boolean canRenameScheme(@NotNull PromptTemplateScheme scheme) {
      return false;
    }

    @Override
    public boolean containsScheme(@NotNull String name, boolean projectScheme) {
      // Always false, so no proposed name ever counts as taken.
      return false;
    }

    @Override
    public boolean differsFromDefault(@NotNull PromptTemplateScheme scheme) {
      // Reports no scheme as changed from its default.
      return false;
    }

    @Override
    public void removeScheme(@NotNull PromptTemplateScheme scheme) {
      // Unreachable because canDeleteScheme always returns false.
      throw new UnsupportedOperationException();
    }
  }
}
