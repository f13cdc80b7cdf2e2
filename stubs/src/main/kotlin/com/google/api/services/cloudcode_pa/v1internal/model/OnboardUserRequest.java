// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class OnboardUserRequest extends GenericJson {
  @Key private String tierId;
  @Key private String cloudaicompanionProject;
  @Key private ClientMetadata metadata;
  public String getTierId() { return tierId; }
  public OnboardUserRequest setTierId(String tierId) { this.tierId = tierId; return this; }
  public String getCloudaicompanionProject() { return cloudaicompanionProject; }
  public OnboardUserRequest setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public OnboardUserRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  @Override public OnboardUserRequest set(String fieldName, Object value) { return (OnboardUserRequest) super.set(fieldName, value); }
  @Override public OnboardUserRequest clone() { return (OnboardUserRequest) super.clone(); }
}
