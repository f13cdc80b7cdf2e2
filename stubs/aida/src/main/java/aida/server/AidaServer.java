// Replacement of the AIDA service (outside service, not reachable here): a gRPC server on loopback that answers the
// four calls the plug-in makes through the model stand-in (model.ModelStandIn in stubs/).
package aida.server;

import com.google.labs.aida.proto.AIDAInferenceLanguage;
import com.google.labs.aida.proto.AidaServiceGrpc;
import com.google.labs.aida.proto.Citation;
import com.google.labs.aida.proto.CompletionRequest;
import com.google.labs.aida.proto.CompletionResponse;
import com.google.labs.aida.proto.DoConversationRequest;
import com.google.labs.aida.proto.DoConversationResponse;
import com.google.labs.aida.proto.GenerateCodeRequest;
import com.google.labs.aida.proto.GenerateCodeResponse;
import com.google.labs.aida.proto.RegisterClientEventRequest;
import com.google.labs.aida.proto.RegisterClientEventResponse;
import com.google.labs.aida.proto.ResponseMetadata;
import com.google.x.pitchfork.aida.v1.Content;
import com.google.x.pitchfork.aida.v1.Part;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start()}: it binds 127.0.0.1 on a free port and sets the system property {@code aida.endpoint}
 * ("127.0.0.1:port") that the plug-in's AIDA client reads. The model stand-in is looked up at run time (it lives in
 * the stubs module, which this module does not depend on).
 */
public final class AidaServer extends AidaServiceGrpc.AidaServiceImplBase {
  public static final String ENDPOINT_PROPERTY = "aida.endpoint";
  private static final Logger LOG = Logger.getLogger(AidaServer.class.getName());
  private static final Pattern FENCE = Pattern.compile("```([\\w+#.-]*)[^\\n]*\\n(.*?)```", Pattern.DOTALL);
  /** Sources a message can quote: web addresses and absolute file paths. */
  private static final Pattern SOURCE = Pattern.compile("https?://[^\\s<>\"'`)\\]]+|(?<![\\w/.])/[\\w.-]+(?:/[\\w.-]+)+");
  private static Server server;

  private final AtomicLong rpcIds = new AtomicLong(System.currentTimeMillis());
  /** Client events received, in order (feedback, copies, transform impressions and acceptances). */
  public static final List<RegisterClientEventRequest> events = new CopyOnWriteArrayList<>();

  /** Starts the server once per JVM and returns its endpoint, "127.0.0.1:port". */
  public static synchronized String start() throws IOException {
    if (server == null) {
      server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)).addService(ServerInterceptors.intercept(new AidaServer(), new BearerTokenCheck())).build().start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    }
    String endpoint = "127.0.0.1:" + server.getPort();
    System.setProperty(ENDPOINT_PROPERTY, endpoint);
    return endpoint;
  }

  public static void main(String[] args) throws Exception {
    System.out.println("AIDA server at " + start());
    server.awaitTermination();
  }

  /** Calls without a bearer token in their authorization header are refused as UNAUTHENTICATED. */
  private static final class BearerTokenCheck implements ServerInterceptor {
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
      String value = headers.get(AUTHORIZATION);
      // Any non-empty bearer token gets through: the stub never checks who issued it or whether it
      // has expired, whereas a Google API also answers an invalid or expired token with
      // UNAUTHENTICATED.
      if (value == null || !value.startsWith("Bearer ") || value.length() == "Bearer ".length()) {
        call.close(Status.UNAUTHENTICATED.withDescription("no bearer token"), new Metadata());
        return new ServerCall.Listener<Q>() {};
      }
      return next.startCall(call, headers);
    }
  }

  private ResponseMetadata metadata() {
    return ResponseMetadata.newBuilder().setRpcGlobalId(rpcIds.incrementAndGet()).build();
  }

  @Override
  public void doConversation(DoConversationRequest request, StreamObserver<DoConversationResponse> out) {
    List<String> messages = new ArrayList<>();
    for (Content c : request.getHistoricalContextsList()) messages.add(text(c));
    messages.add(text(request.getCurrentMessage()));
    String answer = model("chat", messages);
    ResponseMetadata metadata = metadata().toBuilder().addAllCitations(citations(messages.get(messages.size() - 1), answer)).build();
    // Text and fenced code come as separate chunks, as the service streams them.
    Matcher m = FENCE.matcher(answer);
    int at = 0;
    while (m.find()) {
      sendText(out, metadata, answer.substring(at, m.start()));
      out.onNext(DoConversationResponse.newBuilder().setMetadata(metadata)
        .setCodeChunk(DoConversationResponse.CodeChunk.newBuilder().setCode(m.group(2)).setInferenceLanguage(language(m.group(1))))
        .build());
      at = m.end();
    }
    sendText(out, metadata, answer.substring(at));
    out.onCompleted();
  }

  /** The web pages and existing local files [query] quotes that the answer repeats, where the answer repeats them. */
  private static List<Citation> citations(String query, String answer) {
    List<Citation> citations = new ArrayList<>();
    Matcher m = SOURCE.matcher(query);
    while (m.find()) {
      String source = m.group().replaceAll("[.,;:]+$", "");
      boolean web = source.startsWith("http");
      int at = answer.indexOf(source);
      if (at < 0 || (!web && !Files.isRegularFile(Path.of(source)))) continue;
      Citation.Builder c = Citation.newBuilder().setStartIndex(at).setEndIndex(at + source.length());
      citations.add((web ? c.setUri(source) : c.setFilePath(source)).build());
    }
    return citations;
  }

  private static void sendText(StreamObserver<DoConversationResponse> out, ResponseMetadata metadata, String text) {
    if (text.isBlank()) return;
    out.onNext(DoConversationResponse.newBuilder().setMetadata(metadata)
      .setTextChunk(DoConversationResponse.TextChunk.newBuilder().setText(text)).build());
  }

  @Override
  public void completeCode(CompletionRequest request, StreamObserver<CompletionResponse> out) {
    String completion = cut(model("complete", request.getPrefix(), request.getSuffix()), request.getOptions().getStopSequencesList());
    CompletionResponse.Builder response = CompletionResponse.newBuilder().setMetadata(metadata());
    if (!completion.isEmpty()) response.addGeneratedSamplesBuilder().setGenerationString(completion);
    out.onNext(response.build());
    out.onCompleted();
  }

  @Override
  public void generateCode(GenerateCodeRequest request, StreamObserver<GenerateCodeResponse> out) {
    String query = request.hasCurrentMessage() ? text(request.getCurrentMessage()) : request.getPrompt();
    GenerateCodeRequest.ContextFile file = request.getContextFilesCount() > 0 ? request.getContextFiles(0) : null;
    String selected = file == null ? "" : file.getSelectedContent();
    List<String> stops = request.getOptions().getStopSequencesList();
    String answer;
    if (request.getUseCase() == GenerateCodeRequest.UseCase.CODE_TRANSFORMATION && file != null) {
      // A transformation answers with the whole file, its selected part edited as the query asks.
      String full = file.getFullContent();
      String edited = model("transform", query, selected);
      int start = selected.isEmpty() ? -1 : full.indexOf(selected);
      answer = start < 0 ? model("transform", query, full) : full.substring(0, start) + edited + full.substring(start + selected.length());
    } else if (stops.stream().anyMatch(s -> s.trim().equals("*/"))) {
      // The caller stops at the end of a doc comment: the answer is one, naming the selected declaration (past the
      // comment it may already have).
      String declaration = selected.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("/*") && !l.startsWith("*"))
        .findFirst().orElse(query.lines().findFirst().orElse("")).trim();
      answer = "/**\n * Documents `" + declaration.replace("*/", "* /") + "`.\n */";
    } else {
      answer = model("transform", query, selected.isEmpty() ? query : selected);
    }
    answer = cut(answer, stops);
    GenerateCodeResponse.Builder response = GenerateCodeResponse.newBuilder().setMetadata(metadata());
    for (int i = 0; i < Math.max(1, request.getOptions().getExpectedSamples()); i++) {
      response.addSamplesBuilder().setGenerationString(answer);
    }
    out.onNext(response.build());
    out.onCompleted();
  }

  @Override
  public void registerClientEvent(RegisterClientEventRequest request, StreamObserver<RegisterClientEventResponse> out) {
    if (request.getCorrespondingAidaRpcGlobalId() == 0) {
      out.onError(Status.INVALID_ARGUMENT.withDescription("no corresponding rpc id").asRuntimeException());
      return;
    }
    events.add(request);
    LOG.info("client event for rpc " + request.getCorrespondingAidaRpcGlobalId() + ": " + request.getEventCase());
    out.onNext(RegisterClientEventResponse.getDefaultInstance());
    out.onCompleted();
  }

  private static String text(Content content) {
    StringBuilder sb = new StringBuilder();
    for (Part p : content.getPartsList()) {
      if (p.hasText()) sb.append(sb.length() == 0 ? "" : "\n").append(p.getText());
      else if (p.hasFunctionResponse()) sb.append(sb.length() == 0 ? "" : "\n").append(p.getFunctionResponse().getResponse());
    }
    return sb.toString();
  }

  /** The text up to the first stop sequence. */
  private static String cut(String text, List<String> stops) {
    int end = text.length();
    for (String s : stops) {
      int i = s.isEmpty() ? -1 : text.indexOf(s);
      if (i >= 0 && i < end) end = i;
    }
    return text.substring(0, end);
  }

  private static AIDAInferenceLanguage language(String fenceName) {
    switch (fenceName.toLowerCase()) {
      case "kotlin": case "kt": case "kts": return AIDAInferenceLanguage.KOTLIN;
      case "java": return AIDAInferenceLanguage.JAVA;
      case "xml": return AIDAInferenceLanguage.XML;
      case "gradle": return AIDAInferenceLanguage.GRADLE;
      case "groovy": return AIDAInferenceLanguage.GROOVY;
      case "c": return AIDAInferenceLanguage.C;
      case "cpp": case "c++": return AIDAInferenceLanguage.CPP;
      case "markdown": case "md": return AIDAInferenceLanguage.MARKDOWN;
      case "proto": case "protobuf": return AIDAInferenceLanguage.PROTO;
      case "python": case "py": return AIDAInferenceLanguage.PYTHON;
      case "javascript": case "js": return AIDAInferenceLanguage.JAVASCRIPT;
      case "typescript": case "ts": return AIDAInferenceLanguage.TYPESCRIPT;
      case "dart": return AIDAInferenceLanguage.DART;
      default: return AIDAInferenceLanguage.TEXT;
    }
  }

  /** Calls model.ModelStandIn's [name] (chat(List), complete(String, String) or transform(String, String)). */
  private static String model(String name, Object... args) {
    try {
      Class<?> c = Class.forName("model.ModelStandIn");
      Class<?>[] types = args.length == 1 ? new Class<?>[] {List.class} : new Class<?>[] {String.class, String.class};
      Method method = c.getMethod(name, types);
      return (String) method.invoke(c.getField("INSTANCE").get(null), args);
    } catch (ReflectiveOperationException e) {
      throw Status.UNAVAILABLE.withDescription("model stand-in not available: " + e).withCause(e).asRuntimeException();
    }
  }
}
