// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class LoadCodeAssistRequest extends GenericJson {
  @Key private String cloudaicompanionProject;
  @Key private ClientMetadata metadata;
  public String getCloudaicompanionProject() { return cloudaicompanionProject; }
  public LoadCodeAssistRequest setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public LoadCodeAssistRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  @Override public LoadCodeAssistRequest set(String fieldName, Object value) { return (LoadCodeAssistRequest) super.set(fieldName, value); }
  @Override public LoadCodeAssistRequest clone() { return (LoadCodeAssistRequest) super.clone(); }
}
