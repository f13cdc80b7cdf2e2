/*
 * Builds the prompt template settings panel: a scheme selector on top, and a splitter holding a
 * toolbar with a template list on the left and a template editor on the right. The Templates
 * object passed to reset is the shared state, and the list shows the templates of selectedScheme,
 * reloaded through onSchemeChanged whenever the scheme or the state changes. Selecting a list
 * entry loads it into the editor, and editor changes tell the list to refresh. The add, remove and
 * clone actions change the state, rebuild the list and then reselect. reset must run first,
 * because addNew and the actions use state without a null check.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.templates.PromptTemplate;
import com.android.studio.ml.templates.PromptTemplateScheme;
import com.android.studio.ml.templates.Templates;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CommonShortcutsCompat;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.border.CustomLineBorder;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PromptTemplatesSettingsComponent {
    private final Project myProject;
    private final JPanel myMainPanel;
    private final PromptTemplatesSchemePanel mySchemesPanel;
    private final PromptTemplatesList myTemplatesList;
    private final PromptTemplateEditor editor;
    /**
     * Null until reset is called; while it is null, onSchemeChanged ignores scheme switches.
     */
    private Templates state;
    /**
     * The scheme whose templates the list shows and into which add, remove and clone write.
     */
    private PromptTemplateScheme selectedScheme;

    public PromptTemplatesSettingsComponent(@NotNull Project project, @NotNull Disposable parentDisposable) {
        myProject = project;
        // The list is built before editor is assigned, so this callback must tolerate a null
        // editor.
        myTemplatesList = new PromptTemplatesList(this::updateEditorWithSelectedTemplate);
        mySchemesPanel = new PromptTemplatesSchemePanel(this::onSchemeChanged);
        mySchemesPanel.setBorder(JBUI.Borders.empty(5, 10, 0, 10));

        // Every value of the scheme enum is offered in the selector.
        mySchemesPanel.resetSchemes(List.of(PromptTemplateScheme.values()));
        myMainPanel = new JPanel(new BorderLayout());
        myMainPanel.add(mySchemesPanel, BorderLayout.NORTH);
        JPanel leftPanel = new JPanel(new CardLayout());
        leftPanel.add(ScrollPaneFactory.createScrollPane(myTemplatesList.getComponent()), "Prompt Templates");
        editor = new PromptTemplateEditor(project);
        editor.addChangeListener((e -> onEditorChanged()));
        // The editor is disposed together with the parent disposable.
        Disposer.register(parentDisposable, editor);
        JComponent editorComponent = editor.createComponent();
        editorComponent.setBorder(JBUI.Borders.empty(10, 0, 10, 10));

        RemoveAction removeAction = new RemoveAction();
        CloneAction cloneAction = new CloneAction();

        // Insert on the list runs a separate AddAction instance from the one on the toolbar.
        new AddAction().registerCustomShortcutSet(CommonShortcutsCompat.getInsert(), myTemplatesList.getComponent());
        removeAction.registerCustomShortcutSet(CommonShortcuts.getDelete(), myTemplatesList.getComponent());

        ActionToolbar toolbar =
                ActionManager.getInstance().createActionToolbar(
                        "FileTemplatesConfigurable", new DefaultActionGroup(new AddAction(), removeAction, cloneAction), true);
        // Toolbar actions take their data context from the left panel.
        toolbar.setTargetComponent(leftPanel);
        JComponent toolbarComponent = toolbar.getComponent();
        toolbarComponent.setBorder(new CustomLineBorder(1, 1, 0, 1));
        JPanel leftPanelWrapper = new JPanel(new BorderLayout());
        leftPanelWrapper.setBorder(JBUI.Borders.empty(10, 10, 10, 0));
        leftPanelWrapper.add(BorderLayout.NORTH, toolbarComponent);
        leftPanelWrapper.add(BorderLayout.CENTER, leftPanel);
        JPanel centerPanel = new JPanel(new BorderLayout());
        // false means a side-by-side split, with 30% of the width for the list.
        Splitter splitter = new Splitter(false, 0.3f);
        splitter.setDividerWidth(JBUIScale.scale(10));
        splitter.setFirstComponent(leftPanelWrapper);
        splitter.setSecondComponent(editorComponent);
        centerPanel.add(splitter, BorderLayout.CENTER);
        myMainPanel.add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Same flow as AddAction, but seeds the new template with the given text. The name field gets
     * focus so the generated name can be replaced.
     */
    public void addNew(String text) {
        PromptTemplate newTemplate = createTemplate("Unnamed{0}", selectedScheme);
        newTemplate.setText(text);
        state.add(selectedScheme, newTemplate);
        onStateChanged();
        myTemplatesList.selectTemplate(newTemplate);
        editor.focusToNameField();
    }

    public JComponent getPanel() {
        return myMainPanel;
    }

    public void reset(Templates state) {
        this.state = state;
        // The default project starts on the IDE scheme, real projects on the project scheme.
        selectedScheme = myProject.isDefault() ? PromptTemplateScheme.IDE : PromptTemplateScheme.Project;
        // The editor is cleared before the list is rebuilt, so a template from the previous state
        // is not left showing.
        editor.setTemplate(null);
        mySchemesPanel.selectScheme(selectedScheme);
        onStateChanged();
    }

    Templates getState() {
        return this.state;
    }

    /**
     * Reloads the list for the current scheme after any change to the state.
     */
    private void onStateChanged() {
        onSchemeChanged(selectedScheme);
    }

    private void onSchemeChanged(@NotNull PromptTemplateScheme newScheme) {
        if (state == null) return;
        selectedScheme = newScheme;
        this.myTemplatesList.init(state.getTemplates(selectedScheme));
    }

    private void onEditorChanged() {
        myTemplatesList.onStateChange();
    }

    /**
     * Runs on list selection changes and pushes the selected template, or null, into the editor.
     */
    private void updateEditorWithSelectedTemplate() {
        if (editor == null) return;
        PromptTemplate selectedValue = getSelectedTemplate();
        PromptTemplate prevSelectedValue = editor.getTemplate();
        // This is a reference comparison, so reselecting the same object after a rebuild does not
        // reload the editor.
        if (prevSelectedValue != selectedValue) {
            editor.setTemplate(selectedValue);
        }
    }

    /**
     * Focus is requested through invokeLater so that it happens after the selection and list
     * updates already queued on the UI thread.
     */
    void focusToTemplateNameField(PromptTemplateScheme scheme, PromptTemplate template) {
        mySchemesPanel.selectScheme(scheme);
        myTemplatesList.selectTemplate(template);
        onStateChanged();
        ApplicationManager.getApplication().invokeLater(editor::focusToNameField);
    }

    /**
     * Picks a name that is unique only within the given scheme. Example: if "Unnamed" and "Unnamed
     * 1" exist, the loop tries "Unnamed", then "Unnamed 1", then returns "Unnamed 2".
     */
    private PromptTemplate createTemplate(String nameTemplate, PromptTemplateScheme scheme) {
        Set<String> existingNames = state.getTemplates(scheme).stream()
                .map(PromptTemplate::getName)
                .collect(Collectors.toSet());
        // An empty argument yields the bare name, with no number, as the first candidate.
        String nameCandidate = MessageFormat.format(nameTemplate, "");
        int i = 0;
        while (existingNames.contains(nameCandidate)) {
            nameCandidate = MessageFormat.format(nameTemplate, " " + (++i));
        }
        return state.newPromptTemplate(nameCandidate, true);
    }

    @Nullable
    private PromptTemplate getSelectedTemplate() {
        // Guarded because the list field is still unassigned while the list's own constructor
        // runs.
        return myTemplatesList == null ? null : myTemplatesList.getSelectedTemplate();
    }

    /**
     * Deletes the selected template from the current scheme.
     */
    private class RemoveAction extends DumbAwareAction {

        public RemoveAction() {
            super(IdeBundle.message("action.remove.template"), null, AllIcons.General.Remove);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            PromptTemplate selectedTemplate = getSelectedTemplate();
            if (selectedTemplate == null) return;
            // The index is kept so that after the rebuild the selection lands on the entry that
            // moved into the removed one's place.
            int selectedIndex = myTemplatesList.getSelectedIndex();

            state.remove(selectedScheme, selectedTemplate);
            onStateChanged();
            myTemplatesList.setSelectedIndex(selectedIndex);
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            // Enabled only while a template is selected.
            e.getPresentation().setEnabled(getSelectedTemplate() != null);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // update reads the Swing list selection, so it runs on the UI thread.
            return ActionUpdateThread.EDT;
        }
    }

    /**
     * Has no update override, so it stays enabled even with no selection.
     */
    private class AddAction extends DumbAwareAction {

        public AddAction() {
            super(IdeBundle.message("action.create.template"), null, AllIcons.General.Add);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            PromptTemplate newTemplate = createTemplate("Unnamed{0}", selectedScheme);

            state.add(selectedScheme, newTemplate);
            onStateChanged();
            myTemplatesList.selectTemplate(newTemplate);
            editor.focusToNameField();
        }
    }

    /**
     * Copies the selected template's text, enabled flag and execute-immediately flag into a new
     * template in the same scheme.
     */
    private class CloneAction extends DumbAwareAction {

        public CloneAction() {
            super(IdeBundle.message("action.copy.template"), null, PlatformIcons.COPY_ICON);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            PromptTemplate selected = getSelectedTemplate();
            if (selected == null) return;
            // The name is quoted, so MessageFormat keeps it as it is.
            PromptTemplate newTemplate =
                    createTemplate("Copy{0} of '" + selected.getName().replace("'", "''") + "'", selectedScheme);
            newTemplate.setText(selected.getText());
            // Name, text and flags are set before the add, so the rebuilt list shows the finished
            // copy.
            newTemplate.setEnabled(selected.getEnabled());
            newTemplate.setExecuteImmediately(selected.getExecuteImmediately());
            state.add(selectedScheme, newTemplate);
            onStateChanged();
            myTemplatesList.selectTemplate(newTemplate);
            editor.focusToNameField();
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            e.getPresentation().setEnabled(getSelectedTemplate() != null);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }

    }


}
