// Stand-in for the cloudcode_pa API's generated model class (not served): the fields the plug-in and the local server use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class PrivacyNotice extends GenericJson {
  @Key private Boolean showNotice;
  @Key private String noticeText;
  public Boolean getShowNotice() { return showNotice; }
  public PrivacyNotice setShowNotice(Boolean showNotice) { this.showNotice = showNotice; return this; }
  public String getNoticeText() { return noticeText; }
  public PrivacyNotice setNoticeText(String noticeText) { this.noticeText = noticeText; return this; }
  @Override public PrivacyNotice set(String fieldName, Object value) { return (PrivacyNotice) super.set(fieldName, value); }
  @Override public PrivacyNotice clone() { return (PrivacyNotice) super.clone(); }
}
