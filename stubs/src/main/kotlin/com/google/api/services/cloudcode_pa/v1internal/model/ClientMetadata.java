// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ClientMetadata extends GenericJson {
  @Key private String ideType;
  @Key private String ideName;
  @Key private String ideVersion;
  @Key private String pluginType;
  @Key private String pluginVersion;
  @Key private String platform;
  public String getIdeType() { return ideType; }
  public ClientMetadata setIdeType(String ideType) { this.ideType = ideType; return this; }
  public String getIdeName() { return ideName; }
  public ClientMetadata setIdeName(String ideName) { this.ideName = ideName; return this; }
  public String getIdeVersion() { return ideVersion; }
  public ClientMetadata setIdeVersion(String ideVersion) { this.ideVersion = ideVersion; return this; }
  public String getPluginType() { return pluginType; }
  public ClientMetadata setPluginType(String pluginType) { this.pluginType = pluginType; return this; }
  public String getPluginVersion() { return pluginVersion; }
  public ClientMetadata setPluginVersion(String pluginVersion) { this.pluginVersion = pluginVersion; return this; }
  public String getPlatform() { return platform; }
  public ClientMetadata setPlatform(String platform) { this.platform = platform; return this; }
  @Override public ClientMetadata set(String fieldName, Object value) { return (ClientMetadata) super.set(fieldName, value); }
  @Override public ClientMetadata clone() { return (ClientMetadata) super.clone(); }
}
