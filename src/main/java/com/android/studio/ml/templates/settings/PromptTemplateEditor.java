/*
 * Binds one PromptTemplate, or none, to a name field, a text editor and two checkboxes, and writes
 * every user edit straight back into that template object through listeners. createComponent
 * builds the panel once, and setTemplate then calls reset, which releases the old text editor and
 * builds a new one for the current template. When no template is set, all controls are disabled
 * and the text is shown in a read-only viewer. Name edits also notify the listeners registered
 * through addChangeListener. dispose releases the last text editor.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.SmlBundle;
import com.android.studio.ml.templates.PromptTemplate;
import com.android.studio.ml.templates.PromptTemplateMacros;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.fileTemplates.impl.FileTemplateHighlighter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.panels.HorizontalLayout;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.HTMLEditorKitBuilder;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor UI for a single prompt template: its name, text and enabled state.
 */
public class PromptTemplateEditor implements Disposable {
  /**
   * Project used to create editors and the PSI file for the template text.
   */
  private final Project myProject;

  private JPanel myMainPanel;
  private Editor myTemplateEditor;
  private JTextField myNameField;
  private JCheckBox myEnabledCheckBox;
  private JCheckBox myExecuteImmediatelyCheckBox;
  private JPanel textEditorPanel;

  /**
   * Template being edited; null means nothing is selected. Every listener below checks it before
   * writing.
   */
  private PromptTemplate promptTemplate;

  /**
   * Copy-on-write list, so onNameChanged can iterate safely while listeners are added or removed.
   */
  private final List<ChangeListener> myChangeListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  /**
   * File type registered for the "ft" extension; createFile gives up when this is
   * FileTypes.UNKNOWN.
   */
  private final FileType myVelocityFileType = FileTypeManager.getInstance().getFileTypeByExtension("ft");

  public PromptTemplateEditor(Project project) {
    myProject = project;
  }

  public PromptTemplate getTemplate() {
    return promptTemplate;
  }

  public void setTemplate(@Nullable PromptTemplate template) {
    promptTemplate = template;
    // Before createComponent has run there are no widgets to refresh, so only the field is stored.
    if (myMainPanel != null) {
      reset();
      // Selecting the whole name after reset lets the user type a new name over it.
      myNameField.selectAll();
    }
  }

  public JComponent createComponent() {
    myMainPanel = new JPanel(new GridLayout(0, 1));

    // Name field.
    myNameField = new JTextField();
    // Starts disabled because no template is bound yet; reset enables it.
    myNameField.setEnabled(false);

    // Enabled checkbox.
    myEnabledCheckBox = new JCheckBox(SmlBundle.message("sml.studiobot.settings.prompt.templates.enabled"));
    myEnabledCheckBox.setEnabled(false);

    // Execute immediately checkbox.
    myExecuteImmediatelyCheckBox = new JCheckBox(SmlBundle.message("sml.studiobot.settings.prompt.templates.execute.immediately"));
    myExecuteImmediatelyCheckBox.setEnabled(false);

    // Editor.
    myTemplateEditor = createEditor(null, true);

    // Add the name label and text-field to the top panel
    JPanel namePanel = new JPanel(new GridBagLayout());

    namePanel.setBorder(JBUI.Borders.emptyBottom(3));
    JLabel label = new JLabel(IdeBundle.message("label.name"));
    label.setLabelFor(myNameField);
    namePanel.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, JBInsets.emptyInsets(), 0, 0));
    namePanel.add(myNameField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, JBUI.insets(0, 3), 0, 0));

    // Add the edit panel below
    textEditorPanel = new JPanel(new GridLayout(0, 1));
    textEditorPanel.add(myTemplateEditor.getComponent());

    // Add the enabled and execute immediately checkboxes panel below
    JPanel southPanel = new JPanel(new HorizontalLayout(40));
    southPanel.add(myEnabledCheckBox);
    southPanel.add(myExecuteImmediatelyCheckBox);
    // Combine the name, editor and checkbox panels
    JPanel editorPanel = new JPanel(new BorderLayout(0, 5));
    editorPanel.add(namePanel, BorderLayout.NORTH);
    editorPanel.add(textEditorPanel, BorderLayout.CENTER);
    editorPanel.add(southPanel, BorderLayout.SOUTH);

    JEditorPane descriptionComponent = new JEditorPane();
    descriptionComponent.setEditorKit(HTMLEditorKitBuilder.simple());
    descriptionComponent.setText(PromptTemplateMacros.INSTANCE.getDescriptionHtml());
    descriptionComponent.setEditable(false);
    descriptionComponent.setBackground(JBColor.PanelBackground);

    // Splitter with the editor on top and the macro description below
    Splitter mySplitter = new Splitter(true, 0.7f);
    mySplitter.setFirstComponent(editorPanel);
    mySplitter.setSecondComponent(ScrollPaneFactory.createScrollPane(descriptionComponent));
    myMainPanel.add(mySplitter);

    myNameField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // reset calls setText on this field, which also fires this listener; with a template bound
        // it writes the same name back and notifies listeners.
        if (promptTemplate != null) {
          promptTemplate.setName(myNameField.getText());
          onNameChanged();
        }
      }
    });

    // setSelected in reset fires this listener too, which writes the unchanged value back into the
    // template.
    myEnabledCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (promptTemplate != null) {
          promptTemplate.setEnabled(myEnabledCheckBox.isSelected());
        }
      }
    });

    myExecuteImmediatelyCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (promptTemplate != null) {
          promptTemplate.setExecuteImmediately(myExecuteImmediatelyCheckBox.isSelected());
        }
      }
    });

    myMainPanel.setPreferredSize(JBUI.size(400, 300));
    myMainPanel.revalidate();
    myMainPanel.repaint();
    return myMainPanel;
  }

  /**
   * Builds an editor or read-only viewer over the file's document, applies compact settings and
   * the template highlighter, and mirrors every document change into promptTemplate.
   */
  private Editor createEditor(@Nullable final PsiFile file, Boolean isViewer) {
    EditorFactory editorFactory = EditorFactory.getInstance();
    final Document doc = createDocument(file);
    // A viewer is used only when there is no template to edit.
    final Editor editor = isViewer ? editorFactory.createViewer(doc, myProject) : editorFactory.createEditor(doc, myProject);

    EditorSettings editorSettings = editor.getSettings();
    editorSettings.setVirtualSpace(false);
    editorSettings.setLineMarkerAreaShown(false);
    editorSettings.setIndentGuidesShown(false);
    editorSettings.setLineNumbersShown(false);
    editorSettings.setFoldingOutlineShown(false);
    editorSettings.setAdditionalColumnsCount(3);
    editorSettings.setAdditionalLinesCount(3);
    editorSettings.setCaretRowShown(false);

    ((EditorEx) editor).setHighlighter(createHighlighter());
    ((EditorEx) editor).getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull com.intellij.openapi.editor.event.DocumentEvent event) {
        // The whole document text is copied on each change, so the template always holds the
        // current text.
        if (promptTemplate != null) {
          promptTemplate.setText(editor.getDocument().getText());
        }
      }
    });
    return editor;
  }

  @NotNull
  private Document createDocument(@Nullable final PsiFile file) {
    // Uses the PSI file's document when there is one; otherwise, for example when createFile
    // returned null, it creates a plain document from the template text, or an empty one when
    // there is no template.
    Document document = file != null ? PsiDocumentManager.getInstance(file.getProject()).getDocument(file) : null;
    return document != null ? document :
                              EditorFactory.getInstance().createDocument(promptTemplate == null ? "" : promptTemplate.getText());
  }

  /**
   * Fires only for name changes; text and checkbox edits update the template silently.
   */
  private void onNameChanged() {
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener changeListener : myChangeListeners) {
      changeListener.stateChanged(event);
    }
  }

  /**
   * Duplicate registrations are ignored, so each listener receives one event per name change.
   */
  void addChangeListener(@NotNull ChangeListener listener) {
    if (!myChangeListeners.contains(listener)) {
      myChangeListeners.add(listener);
    }
  }

  void removeChangeListener(ChangeListener listener) {
    myChangeListeners.remove(listener);
  }

  public void reset() {
    // The previous editor is released before it is replaced, so each created editor is released
    // exactly once, here or in dispose.
    EditorFactory.getInstance().releaseEditor(myTemplateEditor);
    if (promptTemplate == null) {
      myTemplateEditor = createEditor(null, true);
      myNameField.setText("");
      myNameField.setEnabled(false);
      myExecuteImmediatelyCheckBox.setSelected(false);
      myExecuteImmediatelyCheckBox.setEnabled(false);
      myEnabledCheckBox.setSelected(false);
      myEnabledCheckBox.setEnabled(false);
    } else {
      // The file named after the template gives the editor a document in the "ft" file type, with
      // the template's current text.
      myTemplateEditor = createEditor(createFile(promptTemplate.getText(), promptTemplate.getName()), false);
      myNameField.setText(promptTemplate.getName());
      myNameField.setEnabled(true);
      myExecuteImmediatelyCheckBox.setSelected(promptTemplate.getExecuteImmediately());
      myExecuteImmediatelyCheckBox.setEnabled(true);
      myEnabledCheckBox.setSelected(promptTemplate.getEnabled());
      myEnabledCheckBox.setEnabled(true);
    }
    // The editor component is swapped in place because reset creates a new Editor object each
    // time.
    textEditorPanel.removeAll();
    textEditorPanel.add(myTemplateEditor.getComponent());
    textEditorPanel.revalidate();
    textEditorPanel.repaint();
  }

  @Nullable
  private PsiFile createFile(final String text, final String name) {
    FileType fileType = myVelocityFileType;
    // Returning null makes createDocument fall back to a plain document.
    if (fileType == FileTypes.UNKNOWN) return null;
    // The name ends in ".txt.ft", so the file matches the "ft" file type; 0L is the modification
    // stamp and true turns on the event system.
    return PsiFileFactory.getInstance(myProject).createFileFromText(name + ".txt.ft", fileType, text, 0L, true);
  }

  @Override
  public void dispose() {
    // Clearing the panel makes a later setTemplate store the template without calling reset.
    myMainPanel = null;
    if (myTemplateEditor != null) {
      EditorFactory.getInstance().releaseEditor(myTemplateEditor);
      myTemplateEditor = null;
    }
  }

  private EditorHighlighter createHighlighter() {
    final EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    // Lexer highlighting for file templates in the global colour scheme, applied to every editor
    // whatever its document type.
    return new LayeredLexerEditorHighlighter(new FileTemplateHighlighter(), scheme);
  }

  /**
   * Tries to let the template name field grab the focus.
   */
  void focusToNameField() {
    JComponent field = myNameField;
    myNameField.selectAll();

    // The request waits until pending focus changes settle, so it is not overridden by them.
    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(field, true));
  }
}
