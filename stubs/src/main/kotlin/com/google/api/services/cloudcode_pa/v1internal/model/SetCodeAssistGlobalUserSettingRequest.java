// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of a project and a free-tier data-collection opt-in flag; setters chain; set and
 * clone keep this type.
 */
public final class SetCodeAssistGlobalUserSettingRequest extends GenericJson {
  @Key private String cloudaicompanionProject;
  @Key private Boolean freeTierDataCollectionOptin;
  public String getCloudaicompanionProject() { return cloudaicompanionProject; }
  public SetCodeAssistGlobalUserSettingRequest setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; return this; }
  public Boolean getFreeTierDataCollectionOptin() { return freeTierDataCollectionOptin; }
  public SetCodeAssistGlobalUserSettingRequest setFreeTierDataCollectionOptin(Boolean freeTierDataCollectionOptin) { this.freeTierDataCollectionOptin = freeTierDataCollectionOptin; return this; }
  @Override public SetCodeAssistGlobalUserSettingRequest set(String fieldName, Object value) { return (SetCodeAssistGlobalUserSettingRequest) super.set(fieldName, value); }
  @Override public SetCodeAssistGlobalUserSettingRequest clone() { return (SetCodeAssistGlobalUserSettingRequest) super.clone(); }
}
