// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of a transform request: project, request ID, client metadata, user prompt, command,
 * IDE context and a prompt-enhancement flag; setters chain, and set and clone return this type.
 */
public final class TransformCodeRequest extends GenericJson {
  @Key private String project;
  @Key private String requestId;
  @Key private ClientMetadata metadata;
  @Key private String userPrompt;
  @Key private String command;
  @Key private IDEContext ideContext;
  @Key private Boolean enablePromptEnhancement;
  public String getProject() { return project; }
  public TransformCodeRequest setProject(String project) { this.project = project; return this; }
  public String getRequestId() { return requestId; }
  public TransformCodeRequest setRequestId(String requestId) { this.requestId = requestId; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public TransformCodeRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  public String getUserPrompt() { return userPrompt; }
  public TransformCodeRequest setUserPrompt(String userPrompt) { this.userPrompt = userPrompt; return this; }
  public String getCommand() { return command; }
  public TransformCodeRequest setCommand(String command) { this.command = command; return this; }
  public IDEContext getIdeContext() { return ideContext; }
  public TransformCodeRequest setIdeContext(IDEContext ideContext) { this.ideContext = ideContext; return this; }
  public Boolean getEnablePromptEnhancement() { return enablePromptEnhancement; }
  public TransformCodeRequest setEnablePromptEnhancement(Boolean enablePromptEnhancement) { this.enablePromptEnhancement = enablePromptEnhancement; return this; }
  @Override public TransformCodeRequest set(String fieldName, Object value) { return (TransformCodeRequest) super.set(fieldName, value); }
  @Override public TransformCodeRequest clone() { return (TransformCodeRequest) super.clone(); }
}
