// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CloudAiCompanionProject extends GenericJson {
  @Key private String id;
  @Key private String name;
  public String getId() { return id; }
  public CloudAiCompanionProject setId(String id) { this.id = id; return this; }
  public String getName() { return name; }
  public CloudAiCompanionProject setName(String name) { this.name = name; return this; }
  @Override public CloudAiCompanionProject set(String fieldName, Object value) { return (CloudAiCompanionProject) super.set(fieldName, value); }
  @Override public CloudAiCompanionProject clone() { return (CloudAiCompanionProject) super.clone(); }
}
