// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class OnboardUserResponse extends GenericJson {
  @Key private CloudAiCompanionProject cloudaicompanionProject;
  public CloudAiCompanionProject getCloudaicompanionProject() { return cloudaicompanionProject; }
  public OnboardUserResponse setCloudaicompanionProject(CloudAiCompanionProject cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; return this; }
  @Override public OnboardUserResponse set(String fieldName, Object value) { return (OnboardUserResponse) super.set(fieldName, value); }
  @Override public OnboardUserResponse clone() { return (OnboardUserResponse) super.clone(); }
}
