// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class GenerateChatRequest extends GenericJson {
  @Key private String project;
  @Key private String requestId;
  @Key private java.util.List<ChatMessage> history;
  @Key private ClientMetadata metadata;
  public String getProject() { return project; }
  public GenerateChatRequest setProject(String project) { this.project = project; return this; }
  public String getRequestId() { return requestId; }
  public GenerateChatRequest setRequestId(String requestId) { this.requestId = requestId; return this; }
  public java.util.List<ChatMessage> getHistory() { return history; }
  public GenerateChatRequest setHistory(java.util.List<ChatMessage> history) { this.history = history; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public GenerateChatRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  @Override public GenerateChatRequest set(String fieldName, Object value) { return (GenerateChatRequest) super.set(fieldName, value); }
  @Override public GenerateChatRequest clone() { return (GenerateChatRequest) super.clone(); }
}
