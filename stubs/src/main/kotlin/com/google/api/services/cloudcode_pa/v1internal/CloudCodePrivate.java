// Stand-in for the cloudcode_pa API's generated client (not served), built on the real google-api-client: the calls the plug-in makes.
package com.google.api.services.cloudcode_pa.v1internal;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.cloudcode_pa.v1internal.model.*;

/** The client of the cloudcode_pa service: {@link #v1internal()} and {@link #operations()} build its requests. */
public class CloudCodePrivate extends AbstractGoogleJsonClient {
  public static final String DEFAULT_ROOT_URL = "https://cloudcode-pa.googleapis.com/";

  CloudCodePrivate(Builder builder) { super(builder); }

  public V1internal v1internal() { return new V1internal(); }

  public Operations operations() { return new Operations(); }

  /** Base of every request: JSON in, the response class out. */
  public static class CloudCodePrivateRequest<T> extends AbstractGoogleJsonClientRequest<T> {
    /**
     * In this stub the shared request class declares none of the standard query parameters that
     * generated clients expose as setters, such as fields, key or quotaUser. set(fieldName, value)
     * can still add any of them, because names not used by the URI template go into the URL as
     * query parameters.
     */
    CloudCodePrivateRequest(CloudCodePrivate client, String method, String uriTemplate, Object content, Class<T> responseClass) {
      super(client, method, uriTemplate, content, responseClass);
    }
    @Override public CloudCodePrivateRequest<T> set(String fieldName, Object value) { return (CloudCodePrivateRequest<T>) super.set(fieldName, value); }
  }

  public class V1internal {
    /**
     * Each factory here, and operations().get, returns the new request directly. Generated Google
     * API clients first pass each new request to the client's initialize, which applies any
     * GoogleClientRequestInitializer set on the builder, such as one that adds an API key. These
     * factories do not apply such an initializer.
     */
    public CompleteCode completeCode(CompleteCodeRequest content) { return new CompleteCode(content); }
    public GenerateChat generateChat(GenerateChatRequest content) { return new GenerateChat(content); }
    public GenerateCode generateCode(GenerateCodeRequest content) { return new GenerateCode(content); }
    public TransformCode transformCode(TransformCodeRequest content) { return new TransformCode(content); }
    public ListExperiments listExperiments(ListExperimentsRequest content) { return new ListExperiments(content); }
    public LoadCodeAssist loadCodeAssist(LoadCodeAssistRequest content) { return new LoadCodeAssist(content); }
    public OnboardUser onboardUser(OnboardUserRequest content) { return new OnboardUser(content); }
    public RecordCodeAssistMetrics recordCodeAssistMetrics(RecordCodeAssistMetricsRequest content) { return new RecordCodeAssistMetrics(content); }
    public SetCodeAssistGlobalUserSetting setCodeAssistGlobalUserSetting(SetCodeAssistGlobalUserSettingRequest content) { return new SetCodeAssistGlobalUserSetting(content); }
    public GetCodeAssistGlobalUserSetting getCodeAssistGlobalUserSetting() { return new GetCodeAssistGlobalUserSetting(); }

    public class CompleteCode extends CloudCodePrivateRequest<CompleteCodeResponse> {
      CompleteCode(CompleteCodeRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:completeCode", content, CompleteCodeResponse.class); }
    }
    public class GenerateChat extends CloudCodePrivateRequest<GenerateChatResponse> {
      GenerateChat(GenerateChatRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:generateChat", content, GenerateChatResponse.class); }
    }
    public class GenerateCode extends CloudCodePrivateRequest<GenerateCodeResponse> {
      GenerateCode(GenerateCodeRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:generateCode", content, GenerateCodeResponse.class); }
    }
    public class TransformCode extends CloudCodePrivateRequest<TransformCodeResponse> {
      TransformCode(TransformCodeRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:transformCode", content, TransformCodeResponse.class); }
    }
    public class ListExperiments extends CloudCodePrivateRequest<ListExperimentsResponse> {
      ListExperiments(ListExperimentsRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:listExperiments", content, ListExperimentsResponse.class); }
    }
    public class LoadCodeAssist extends CloudCodePrivateRequest<LoadCodeAssistResponse> {
      LoadCodeAssist(LoadCodeAssistRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:loadCodeAssist", content, LoadCodeAssistResponse.class); }
    }
    public class OnboardUser extends CloudCodePrivateRequest<Operation> {
      OnboardUser(OnboardUserRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:onboardUser", content, Operation.class); }
    }
    public class RecordCodeAssistMetrics extends CloudCodePrivateRequest<GenericJson> {
      RecordCodeAssistMetrics(RecordCodeAssistMetricsRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:recordCodeAssistMetrics", content, GenericJson.class); }
    }
    public class SetCodeAssistGlobalUserSetting extends CloudCodePrivateRequest<CodeAssistGlobalUserSettingResponse> {
      SetCodeAssistGlobalUserSetting(SetCodeAssistGlobalUserSettingRequest content) { super(CloudCodePrivate.this, "POST", "v1internal:setCodeAssistGlobalUserSetting", content, CodeAssistGlobalUserSettingResponse.class); }
    }
    public class GetCodeAssistGlobalUserSetting extends CloudCodePrivateRequest<CodeAssistGlobalUserSettingResponse> {
      @Key private String cloudaicompanionProject;
      GetCodeAssistGlobalUserSetting() { super(CloudCodePrivate.this, "GET", "v1internal:getCodeAssistGlobalUserSetting", null, CodeAssistGlobalUserSettingResponse.class); }
      public String getCloudaicompanionProject() { return cloudaicompanionProject; }
      public GetCodeAssistGlobalUserSetting setCloudaicompanionProject(String project) { this.cloudaicompanionProject = project; return this; }
    }
  }

  public class Operations {
    public Get get(String name) { return new Get(name); }
    public class Get extends CloudCodePrivateRequest<Operation> {
      @Key private String name;
      Get(String name) { super(CloudCodePrivate.this, "GET", "v1internal/{+name}", null, Operation.class); this.name = name; }
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {
    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, "", initializer, false);
    }
    @Override public CloudCodePrivate build() { return new CloudCodePrivate(this); }
    @Override public Builder setRootUrl(String rootUrl) { return (Builder) super.setRootUrl(rootUrl); }
    @Override public Builder setServicePath(String servicePath) { return (Builder) super.setServicePath(servicePath); }
    @Override public Builder setApplicationName(String applicationName) { return (Builder) super.setApplicationName(applicationName); }
  }
}
