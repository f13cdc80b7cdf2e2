// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ListExperimentsResponse extends GenericJson {
  @Key private java.util.List<Integer> experimentIds;
  @Key private java.util.List<Flag> flags;
  public java.util.List<Integer> getExperimentIds() { return experimentIds; }
  public ListExperimentsResponse setExperimentIds(java.util.List<Integer> experimentIds) { this.experimentIds = experimentIds; return this; }
  public java.util.List<Flag> getFlags() { return flags; }
  public ListExperimentsResponse setFlags(java.util.List<Flag> flags) { this.flags = flags; return this; }
  @Override public ListExperimentsResponse set(String fieldName, Object value) { return (ListExperimentsResponse) super.set(fieldName, value); }
  @Override public ListExperimentsResponse clone() { return (ListExperimentsResponse) super.clone(); }
}
