/*
 * Wraps a single-selection Swing list of PromptTemplate objects and calls one SelectionListener on
 * every selection change. init replaces the whole model and tries to keep the previous selection
 * by name. Other methods add, insert and remove templates and keep a valid selection after
 * removal.
 */
package com.android.studio.ml.templates.settings;

import com.android.studio.ml.templates.PromptTemplate;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBList;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PromptTemplatesList {

  /**
   * Callback with no arguments; the receiver reads the new selection through getSelectedTemplate.
   */
  @FunctionalInterface
  interface SelectionListener {
    void onTemplateSelected();
  }

  private static final Color MODIFIED_FOREGROUND = JBColor.BLUE;
  private final JList<PromptTemplate> templates = new JBList<>();

  private final SelectionListener selectionListener;
  private DefaultListModel<PromptTemplate> listModel;

  PromptTemplatesList(SelectionListener selectionListener) {
    this.selectionListener = selectionListener;
    templates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Names of 120 characters or more are cut to 117 characters plus "...", so a 150-character
    // name is shown as 120 characters; a 119-character name is shown whole.
    templates.setCellRenderer(SimpleListCellRenderer.create((label, value, index) -> {
      String name = value.getName();
      label.setText(name.length() < 120 ? name : name.substring(0, 120 - 3) + "...");
      if (templates.getSelectedIndex() != index) {
        label.setForeground(MODIFIED_FOREGROUND);
      }
    }));
    templates.addListSelectionListener(e -> selectionListener.onTemplateSelected());
  }

  public void removeSelected() {
    PromptTemplate selectedTemplate = getSelectedTemplate();
    if (selectedTemplate == null) { // Nothing selected.
      return;
    }
    int selectedIndex = templates.getSelectedIndex();
    listModel.remove(selectedIndex);
    if (!listModel.isEmpty()) {
      // Keeps the selection at the same position, or at the new last row: removing index 2 of 3
      // selects index 1.
      templates.setSelectedIndex(Math.min(selectedIndex, listModel.size() - 1));
    }
    // Notify explicitly, also when the list has become empty.
    selectionListener.onTemplateSelected();
  }

  public void init(@NotNull List<? extends PromptTemplate> newTemplates) {
    PromptTemplate oldSelection = getSelectedTemplate();
    // The selection is matched by name, because init receives new template objects.
    String oldSelectionName = (oldSelection != null) ? oldSelection.getName() : null;
    // A fresh model is installed, so the old entries are dropped.
    listModel = new DefaultListModel<>();
    templates.setModel(listModel);

    PromptTemplate selection = null;
    for (PromptTemplate template : newTemplates) {
      listModel.addElement(template);
      if (template.getName().equals(oldSelectionName)) {
        selection = template;
      }
    }

    if (selection != null) {
      selectTemplate(selection);
    } else {
      // With no name match, the first row is selected, or no row if the list is empty.
      setSelectedIndex(0);
    }
  }

  /**
   * Repaints the list so renamed templates show their new names.
   */
  public void onStateChange() {
    templates.revalidate();
    templates.repaint();
  }

  public @NotNull List<PromptTemplate> getTemplates() {
    // Returns a new list copied from the model's elements in display order.
    return Collections.list(listModel.elements());
  }

  public void addTemplate(PromptTemplate newTemplate) {
    listModel.addElement(newTemplate);
  }

  public void insertTemplate(final PromptTemplate newTemplate, final int index) {
    listModel.insertElementAt(newTemplate, index);
  }

  public void selectTemplate(PromptTemplate template) {
    templates.setSelectedValue(template, true);
  }

  public @Nullable PromptTemplate getSelectedTemplate() {
    return templates.getSelectedValue();
  }

  public JComponent getComponent() {
    return templates;
  }

  int getSelectedIndex() {
    return templates.getSelectedIndex();
  }

  void setSelectedIndex(final int index) {
    // Clamp to the last element; on an empty list the index becomes -1.
    templates.setSelectedIndex(Math.min(index, listModel.size() - 1));
  }
}
