// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model keyed by name, done, response and error; setters chain, and set and clone return this
 * type.
 */
public final class Operation extends GenericJson {
  @Key private String name;
  @Key private Boolean done;
  @Key private java.util.Map<String, Object> response;
  @Key private java.util.Map<String, Object> error;
  public String getName() { return name; }
  public Operation setName(String name) { this.name = name; return this; }
  public Boolean getDone() { return done; }
  public Operation setDone(Boolean done) { this.done = done; return this; }
  public java.util.Map<String, Object> getResponse() { return response; }
  public Operation setResponse(java.util.Map<String, Object> response) { this.response = response; return this; }
  public java.util.Map<String, Object> getError() { return error; }
  public Operation setError(java.util.Map<String, Object> error) { this.error = error; return this; }
  @Override public Operation set(String fieldName, Object value) { return (Operation) super.set(fieldName, value); }
  @Override public Operation clone() { return (Operation) super.clone(); }
}
