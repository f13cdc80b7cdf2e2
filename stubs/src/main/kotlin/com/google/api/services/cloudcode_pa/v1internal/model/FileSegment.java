// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class FileSegment extends GenericJson {
  @Key private String content;
  @Key private Boolean isSelected;
  public String getContent() { return content; }
  public FileSegment setContent(String content) { this.content = content; return this; }
  public Boolean getIsSelected() { return isSelected; }
  public FileSegment setIsSelected(Boolean isSelected) { this.isSelected = isSelected; return this; }
  @Override public FileSegment set(String fieldName, Object value) { return (FileSegment) super.set(fieldName, value); }
  @Override public FileSegment clone() { return (FileSegment) super.clone(); }
}
