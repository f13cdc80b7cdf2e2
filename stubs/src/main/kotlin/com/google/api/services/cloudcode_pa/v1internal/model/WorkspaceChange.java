// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class WorkspaceChange extends GenericJson {
  @Key private java.util.List<FileChange> files;
  public java.util.List<FileChange> getFiles() { return files; }
  public WorkspaceChange setFiles(java.util.List<FileChange> files) { this.files = files; return this; }
  @Override public WorkspaceChange set(String fieldName, Object value) { return (WorkspaceChange) super.set(fieldName, value); }
  @Override public WorkspaceChange clone() { return (WorkspaceChange) super.clone(); }
}
