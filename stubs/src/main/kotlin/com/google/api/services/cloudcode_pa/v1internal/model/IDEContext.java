// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class IDEContext extends GenericJson {
  @Key private File currentFile;
  @Key private java.util.List<File> otherFiles;
  public File getCurrentFile() { return currentFile; }
  public IDEContext setCurrentFile(File currentFile) { this.currentFile = currentFile; return this; }
  public java.util.List<File> getOtherFiles() { return otherFiles; }
  public IDEContext setOtherFiles(java.util.List<File> otherFiles) { this.otherFiles = otherFiles; return this; }
  @Override public IDEContext set(String fieldName, Object value) { return (IDEContext) super.set(fieldName, value); }
  @Override public IDEContext clone() { return (IDEContext) super.clone(); }
}
