// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of repository URI, file path, start and end index; setters chain; set and clone keep
 * this type.
 */
public final class PromptCitation extends GenericJson {
  @Key private String repositoryUri;
  @Key private String filepath;
  @Key private Long startIndex;
  @Key private Long endIndex;
  public String getRepositoryUri() { return repositoryUri; }
  public PromptCitation setRepositoryUri(String repositoryUri) { this.repositoryUri = repositoryUri; return this; }
  public String getFilepath() { return filepath; }
  public PromptCitation setFilepath(String filepath) { this.filepath = filepath; return this; }
  public Long getStartIndex() { return startIndex; }
  public PromptCitation setStartIndex(Long startIndex) { this.startIndex = startIndex; return this; }
  public Long getEndIndex() { return endIndex; }
  public PromptCitation setEndIndex(Long endIndex) { this.endIndex = endIndex; return this; }
  @Override public PromptCitation set(String fieldName, Object value) { return (PromptCitation) super.set(fieldName, value); }
  @Override public PromptCitation clone() { return (PromptCitation) super.clone(); }
}
