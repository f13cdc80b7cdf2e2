// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CompleteCodeRequest extends GenericJson {
  @Key private String project;
  @Key private String requestId;
  @Key private IDEContext ideContext;
  @Key private ClientMetadata metadata;
  @Key private Boolean enablePromptEnhancement;
  public String getProject() { return project; }
  public CompleteCodeRequest setProject(String project) { this.project = project; return this; }
  public String getRequestId() { return requestId; }
  public CompleteCodeRequest setRequestId(String requestId) { this.requestId = requestId; return this; }
  public IDEContext getIdeContext() { return ideContext; }
  public CompleteCodeRequest setIdeContext(IDEContext ideContext) { this.ideContext = ideContext; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public CompleteCodeRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  public Boolean getEnablePromptEnhancement() { return enablePromptEnhancement; }
  public CompleteCodeRequest setEnablePromptEnhancement(Boolean enablePromptEnhancement) { this.enablePromptEnhancement = enablePromptEnhancement; return this; }
  @Override public CompleteCodeRequest set(String fieldName, Object value) { return (CompleteCodeRequest) super.set(fieldName, value); }
  @Override public CompleteCodeRequest clone() { return (CompleteCodeRequest) super.clone(); }
}
