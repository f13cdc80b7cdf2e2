// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ServerProcessingDetails extends GenericJson {
  @Key private String cm;
  @Key private String r;
  public String getCm() { return cm; }
  public ServerProcessingDetails setCm(String cm) { this.cm = cm; return this; }
  public String getR() { return r; }
  public ServerProcessingDetails setR(String r) { this.r = r; return this; }
  @Override public ServerProcessingDetails set(String fieldName, Object value) { return (ServerProcessingDetails) super.set(fieldName, value); }
  @Override public ServerProcessingDetails clone() { return (ServerProcessingDetails) super.clone(); }
}
