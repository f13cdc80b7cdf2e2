// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class CompleteCodeResponse extends GenericJson {
  @Key private java.util.List<Suggestion> suggestions;
  @Key private ServerProcessingDetails processingDetails;
  public java.util.List<Suggestion> getSuggestions() { return suggestions; }
  public CompleteCodeResponse setSuggestions(java.util.List<Suggestion> suggestions) { this.suggestions = suggestions; return this; }
  public ServerProcessingDetails getProcessingDetails() { return processingDetails; }
  public CompleteCodeResponse setProcessingDetails(ServerProcessingDetails processingDetails) { this.processingDetails = processingDetails; return this; }
  @Override public CompleteCodeResponse set(String fieldName, Object value) { return (CompleteCodeResponse) super.set(fieldName, value); }
  @Override public CompleteCodeResponse clone() { return (CompleteCodeResponse) super.clone(); }
}
