// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class GenerateChatResponse extends GenericJson {
  @Key private String markdown;
  @Key private java.util.List<Citation> citations;
  @Key private ServerProcessingDetails processingDetails;
  public String getMarkdown() { return markdown; }
  public GenerateChatResponse setMarkdown(String markdown) { this.markdown = markdown; return this; }
  public java.util.List<Citation> getCitations() { return citations; }
  public GenerateChatResponse setCitations(java.util.List<Citation> citations) { this.citations = citations; return this; }
  public ServerProcessingDetails getProcessingDetails() { return processingDetails; }
  public GenerateChatResponse setProcessingDetails(ServerProcessingDetails processingDetails) { this.processingDetails = processingDetails; return this; }
  @Override public GenerateChatResponse set(String fieldName, Object value) { return (GenerateChatResponse) super.set(fieldName, value); }
  @Override public GenerateChatResponse clone() { return (GenerateChatResponse) super.clone(); }
}
