// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class DetectedIntent extends GenericJson {
  @Key private String label;
  public String getLabel() { return label; }
  public DetectedIntent setLabel(String label) { this.label = label; return this; }
  @Override public DetectedIntent set(String fieldName, Object value) { return (DetectedIntent) super.set(fieldName, value); }
  @Override public DetectedIntent clone() { return (DetectedIntent) super.clone(); }
}
