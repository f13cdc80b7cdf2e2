/*
 * Supplies per-call gRPC credentials by adding a bearer token from Authenticator to each request's
 * metadata.
 */
package com.android.studio.ml.aida

import aida.io.grpc.CallCredentials
import aida.io.grpc.Metadata
import aida.io.grpc.Status

import com.android.studio.ml.Authenticator

import java.util.concurrent.Executor

/**
 * Attaches the current user's OAuth token to each call as a bearer authorization header.
 */
internal class TokenCallCredentials : CallCredentials() {
  /**
   * The header value is built below as "Bearer " followed by the token.
   */
  private val authHeader = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

  override fun applyRequestMetadata(
      requestInfo: RequestInfo,
      executor: Executor,
      applier: MetadataApplier
  ) {
    // The token is looked up on the executor that gRPC supplies, not on the thread that makes the
    // call.
    executor.execute {
      try {
        val token = Authenticator.current().oauthToken ?: throw Exception("Not authenticated")
        val headers = Metadata()
        headers.put(authHeader, "Bearer " + token)
        applier.apply(headers)
      } catch (e: Throwable) {
        // Catching Throwable makes any failure, including a missing token, fail the call with
        // UNAUTHENTICATED and keep the cause.
        applier.fail(Status.UNAUTHENTICATED.withCause(e))
      }
    }
  }

  override fun thisUsesUnstableApi() {}
}
