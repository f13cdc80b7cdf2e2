// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Citation extends GenericJson {
  @Key private String uri;
  @Key private String license;
  @Key private Long startIndex;
  @Key private Long endIndex;
  public String getUri() { return uri; }
  public Citation setUri(String uri) { this.uri = uri; return this; }
  public String getLicense() { return license; }
  public Citation setLicense(String license) { this.license = license; return this; }
  public Long getStartIndex() { return startIndex; }
  public Citation setStartIndex(Long startIndex) { this.startIndex = startIndex; return this; }
  public Long getEndIndex() { return endIndex; }
  public Citation setEndIndex(Long endIndex) { this.endIndex = endIndex; return this; }
  @Override public Citation set(String fieldName, Object value) { return (Citation) super.set(fieldName, value); }
  @Override public Citation clone() { return (Citation) super.clone(); }
}
