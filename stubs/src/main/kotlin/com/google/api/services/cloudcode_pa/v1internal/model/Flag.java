// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Flag extends GenericJson {
  @Key private String name;
  @Key private Boolean boolValue;
  @Key private Double floatValue;
  @Key private Long intValue;
  @Key private String stringValue;
  public String getName() { return name; }
  public Flag setName(String name) { this.name = name; return this; }
  public Boolean getBoolValue() { return boolValue; }
  public Flag setBoolValue(Boolean boolValue) { this.boolValue = boolValue; return this; }
  public Double getFloatValue() { return floatValue; }
  public Flag setFloatValue(Double floatValue) { this.floatValue = floatValue; return this; }
  public Long getIntValue() { return intValue; }
  public Flag setIntValue(Long intValue) { this.intValue = intValue; return this; }
  public String getStringValue() { return stringValue; }
  public Flag setStringValue(String stringValue) { this.stringValue = stringValue; return this; }
  @Override public Flag set(String fieldName, Object value) { return (Flag) super.set(fieldName, value); }
  @Override public Flag clone() { return (Flag) super.clone(); }
}
