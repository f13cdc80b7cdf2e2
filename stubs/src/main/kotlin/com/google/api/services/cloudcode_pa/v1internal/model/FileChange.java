// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class FileChange extends GenericJson {
  @Key private String filePath;
  @Key private String newText;
  @Key private java.util.List<Citation> citations;
  @Key private java.util.List<PromptCitation> promptCitations;
  public String getFilePath() { return filePath; }
  public FileChange setFilePath(String filePath) { this.filePath = filePath; return this; }
  public String getNewText() { return newText; }
  public FileChange setNewText(String newText) { this.newText = newText; return this; }
  public java.util.List<Citation> getCitations() { return citations; }
  public FileChange setCitations(java.util.List<Citation> citations) { this.citations = citations; return this; }
  public java.util.List<PromptCitation> getPromptCitations() { return promptCitations; }
  public FileChange setPromptCitations(java.util.List<PromptCitation> promptCitations) { this.promptCitations = promptCitations; return this; }
  @Override public FileChange set(String fieldName, Object value) { return (FileChange) super.set(fieldName, value); }
  @Override public FileChange clone() { return (FileChange) super.clone(); }
}
