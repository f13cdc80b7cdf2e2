// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of workspace changes, server processing details and a detected intent; setters chain;
 * set and clone keep this type.
 */
public final class TransformCodeResponse extends GenericJson {
  @Key private java.util.List<WorkspaceChange> workspaceChanges;
  @Key private ServerProcessingDetails processingDetails;
  @Key private DetectedIntent detectedIntent;
  public java.util.List<WorkspaceChange> getWorkspaceChanges() { return workspaceChanges; }
  public TransformCodeResponse setWorkspaceChanges(java.util.List<WorkspaceChange> workspaceChanges) { this.workspaceChanges = workspaceChanges; return this; }
  public ServerProcessingDetails getProcessingDetails() { return processingDetails; }
  public TransformCodeResponse setProcessingDetails(ServerProcessingDetails processingDetails) { this.processingDetails = processingDetails; return this; }
  public DetectedIntent getDetectedIntent() { return detectedIntent; }
  public TransformCodeResponse setDetectedIntent(DetectedIntent detectedIntent) { this.detectedIntent = detectedIntent; return this; }
  @Override public TransformCodeResponse set(String fieldName, Object value) { return (TransformCodeResponse) super.set(fieldName, value); }
  @Override public TransformCodeResponse clone() { return (TransformCodeResponse) super.clone(); }
}
