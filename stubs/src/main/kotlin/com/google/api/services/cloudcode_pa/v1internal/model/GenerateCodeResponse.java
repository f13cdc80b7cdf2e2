// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class GenerateCodeResponse extends GenericJson {
  @Key private java.util.List<Suggestion> suggestions;
  @Key private ServerProcessingDetails processingDetails;
  public java.util.List<Suggestion> getSuggestions() { return suggestions; }
  public GenerateCodeResponse setSuggestions(java.util.List<Suggestion> suggestions) { this.suggestions = suggestions; return this; }
  public ServerProcessingDetails getProcessingDetails() { return processingDetails; }
  public GenerateCodeResponse setProcessingDetails(ServerProcessingDetails processingDetails) { this.processingDetails = processingDetails; return this; }
  @Override public GenerateCodeResponse set(String fieldName, Object value) { return (GenerateCodeResponse) super.set(fieldName, value); }
  @Override public GenerateCodeResponse clone() { return (GenerateCodeResponse) super.clone(); }
}
