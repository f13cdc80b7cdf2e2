// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of a project, client metadata and a list of metric maps; setters chain; set and clone
 * keep this type.
 */
public final class RecordCodeAssistMetricsRequest extends GenericJson {
  @Key private String project;
  @Key private ClientMetadata metadata;
  @Key private java.util.List<java.util.Map<String, Object>> metrics;
  public String getProject() { return project; }
  public RecordCodeAssistMetricsRequest setProject(String project) { this.project = project; return this; }
  public ClientMetadata getMetadata() { return metadata; }
  public RecordCodeAssistMetricsRequest setMetadata(ClientMetadata metadata) { this.metadata = metadata; return this; }
  public java.util.List<java.util.Map<String, Object>> getMetrics() { return metrics; }
  public RecordCodeAssistMetricsRequest setMetrics(java.util.List<java.util.Map<String, Object>> metrics) { this.metrics = metrics; return this; }
  @Override public RecordCodeAssistMetricsRequest set(String fieldName, Object value) { return (RecordCodeAssistMetricsRequest) super.set(fieldName, value); }
  @Override public RecordCodeAssistMetricsRequest clone() { return (RecordCodeAssistMetricsRequest) super.clone(); }
}
