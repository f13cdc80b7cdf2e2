// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of a tier: ID, name, description, default flag, user-defined project flag and privacy
 * notice; setters chain, and set and clone return this type.
 */
public final class UserTier extends GenericJson {
  @Key private String id;
  @Key private String name;
  @Key private String description;
  @Key private Boolean isDefault;
  @Key private Boolean userDefinedCloudaicompanionProject;
  @Key private PrivacyNotice privacyNotice;
  public String getId() { return id; }
  public UserTier setId(String id) { this.id = id; return this; }
  public String getName() { return name; }
  public UserTier setName(String name) { this.name = name; return this; }
  public String getDescription() { return description; }
  public UserTier setDescription(String description) { this.description = description; return this; }
  public Boolean getIsDefault() { return isDefault; }
  public UserTier setIsDefault(Boolean isDefault) { this.isDefault = isDefault; return this; }
  public Boolean getUserDefinedCloudaicompanionProject() { return userDefinedCloudaicompanionProject; }
  public UserTier setUserDefinedCloudaicompanionProject(Boolean userDefinedCloudaicompanionProject) { this.userDefinedCloudaicompanionProject = userDefinedCloudaicompanionProject; return this; }
  public PrivacyNotice getPrivacyNotice() { return privacyNotice; }
  public UserTier setPrivacyNotice(PrivacyNotice privacyNotice) { this.privacyNotice = privacyNotice; return this; }
  @Override public UserTier set(String fieldName, Object value) { return (UserTier) super.set(fieldName, value); }
  @Override public UserTier clone() { return (UserTier) super.clone(); }
}
