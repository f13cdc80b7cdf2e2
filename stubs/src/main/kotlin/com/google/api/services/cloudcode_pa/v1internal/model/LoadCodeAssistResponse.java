// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class LoadCodeAssistResponse extends GenericJson {
  @Key private UserTier currentTier;
  @Key private java.util.List<UserTier> allowedTiers;
  @Key private String cloudaicompanionProject;
  public UserTier getCurrentTier() { return currentTier; }
  public LoadCodeAssistResponse setCurrentTier(UserTier currentTier) { this.currentTier = currentTier; return this; }
  public java.util.List<UserTier> getAllowedTiers() { return allowedTiers; }
  public LoadCodeAssistResponse setAllowedTiers(java.util.List<UserTier> allowedTiers) { this.allowedTiers = allowedTiers; return this; }
  public String getCloudaicompanionProject() { return cloudaicompanionProject; }
  public LoadCodeAssistResponse setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; return this; }
  @Override public LoadCodeAssistResponse set(String fieldName, Object value) { return (LoadCodeAssistResponse) super.set(fieldName, value); }
  @Override public LoadCodeAssistResponse clone() { return (LoadCodeAssistResponse) super.clone(); }
}
