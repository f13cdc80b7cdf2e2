package com.android.studio.ml.aida

import aida.io.grpc.ManagedChannel
import aida.io.grpc.ManagedChannelBuilder
import aida.io.grpc.StatusRuntimeException
import com.google.labs.aida.proto.AidaServiceGrpc
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.CompletionResponse
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.GenerateCodeResponse
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The gRPC client of the AIDA service at [endpoint] ("host:port"; by default from the system property
 * [ENDPOINT_PROPERTY]). Each call carries the user's token ([TokenCallCredentials]); failures come out as the
 * studiobot [com.android.tools.idea.studiobot.StatusRuntimeException].
 */
class AidaClient(val endpoint: String) {
  private val channel: ManagedChannel = ManagedChannelBuilder.forTarget(endpoint).usePlaintext().build()
  private val stub = AidaServiceGrpc.newBlockingStub(channel).withCallCredentials(TokenCallCredentials())
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private fun deadline() = stub.withDeadlineAfter(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)

  /** The chat answer as the service streams it. */
  fun doConversation(request: DoConversationRequest): Flow<DoConversationResponse> =
    flow { rpc { deadline().doConversation(request) }.forEach { emit(it) } }.flowOn(Dispatchers.IO)

  suspend fun completeCode(request: CompletionRequest): CompletionResponse =
    withContext(Dispatchers.IO) { rpc { deadline().completeCode(request) } }

  suspend fun generateCode(request: GenerateCodeRequest): GenerateCodeResponse =
    withContext(Dispatchers.IO) { rpc { deadline().generateCode(request) } }

  /** Sends [request] in the background; a failure is only logged, as user events are not worth an error. */
  fun registerClientEvent(request: RegisterClientEventRequest) {
    scope.launch {
      try {
        deadline().registerClientEvent(request)
      } catch (e: StatusRuntimeException) {
        thisLogger().warn("AIDA client event not registered: ${e.status}")
      }
    }
  }

  private inline fun <T> rpc(call: () -> T): T =
    try {
      call()
    } catch (e: StatusRuntimeException) {
      throw e.toRpcStatusRuntimeException()
    }

  companion object {
    /** Where the AIDA service listens, "host:port"; the launcher sets it to its local replacement. */
    const val ENDPOINT_PROPERTY = "aida.endpoint"
    private const val CALL_TIMEOUT_SECONDS = 120L

    private var shared: AidaClient? = null

    /** The client for the configured endpoint, or null when none is configured. */
    @Synchronized
    fun fromSystemProperty(): AidaClient? {
      val endpoint = System.getProperty(ENDPOINT_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
      return shared?.takeIf { it.endpoint == endpoint } ?: AidaClient(endpoint).also { shared = it }
    }
  }
}
