// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ListExperimentsRequest extends GenericJson {
  @Key private String project;
  @Key private ClientMetadata metadata;
  public String getProject() { return project; }
  public ListExperimentsRequest setProject(String project) { this.project = project; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public ListExperimentsRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  @Override public ListExperimentsRequest set(String fieldName, Object value) { return (ListExperimentsRequest) super.set(fieldName, value); }
  @Override public ListExperimentsRequest clone() { return (ListExperimentsRequest) super.clone(); }
}
