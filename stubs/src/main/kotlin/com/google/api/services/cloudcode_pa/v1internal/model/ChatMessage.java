// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ChatMessage extends GenericJson {
  @Key private String content;
  @Key private String author;
  public String getContent() { return content; }
  public ChatMessage setContent(String content) { this.content = content; return this; }
  public String getAuthor() { return author; }
  public ChatMessage setAuthor(String author) { this.author = author; return this; }
  @Override public ChatMessage set(String fieldName, Object value) { return (ChatMessage) super.set(fieldName, value); }
  @Override public ChatMessage clone() { return (ChatMessage) super.clone(); }
}
