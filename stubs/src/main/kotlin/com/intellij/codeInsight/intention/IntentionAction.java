// Stand-in for the IntelliJ Platform's IntentionAction (host, not served): only the members this plug-in calls.
// Written in Java as the platform's is, so Kotlin implementers that override getText() can read it as `text`.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
  String getText();

  String getFamilyName();

  boolean isAvailable(Project project, Editor editor, PsiFile file);

  void invoke(Project project, Editor editor, PsiFile file);

  boolean startInWriteAction();
}
