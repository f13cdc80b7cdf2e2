// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model of suggestion content, a float score, citations and prompt citations; setters chain;
 * set and clone keep this type.
 */
public final class Suggestion extends GenericJson {
  @Key private String content;
  @Key private Float score;
  @Key private java.util.List<Citation> citations;
  @Key private java.util.List<PromptCitation> promptCitations;
  public String getContent() { return content; }
  public Suggestion setContent(String content) { this.content = content; return this; }
  public Float getScore() { return score; }
  public Suggestion setScore(Float score) { this.score = score; return this; }
  public java.util.List<Citation> getCitations() { return citations; }
  public Suggestion setCitations(java.util.List<Citation> citations) { this.citations = citations; return this; }
  public java.util.List<PromptCitation> getPromptCitations() { return promptCitations; }
  public Suggestion setPromptCitations(java.util.List<PromptCitation> promptCitations) { this.promptCitations = promptCitations; return this; }
  @Override public Suggestion set(String fieldName, Object value) { return (Suggestion) super.set(fieldName, value); }
  @Override public Suggestion clone() { return (Suggestion) super.clone(); }
}
