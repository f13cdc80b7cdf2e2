// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class File extends GenericJson {
  @Key private String codeLanguage;
  @Key private String filePath;
  @Key private java.util.List<FileSegment> segments;
  @Key private String content;
  public String getCodeLanguage() { return codeLanguage; }
  public File setCodeLanguage(String codeLanguage) { this.codeLanguage = codeLanguage; return this; }
  public String getFilePath() { return filePath; }
  public File setFilePath(String filePath) { this.filePath = filePath; return this; }
  public java.util.List<FileSegment> getSegments() { return segments; }
  public File setSegments(java.util.List<FileSegment> segments) { this.segments = segments; return this; }
  public String getContent() { return content; }
  public File setContent(String content) { this.content = content; return this; }
  @Override public File set(String fieldName, Object value) { return (File) super.set(fieldName, value); }
  @Override public File clone() { return (File) super.clone(); }
}
