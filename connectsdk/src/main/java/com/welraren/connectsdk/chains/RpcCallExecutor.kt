/*
 * Sends one JSON-RPC 2.0 call as an HTTP POST to the provider's configured URL, using the
 * provider's Json and network client, then unwraps the reply. A success yields its result value.
 * An RPC error, or any other exception apart from cancellation, ends as a failed Result.
 */
package com.welraren.connectsdk.chains

import com.welraren.connectsdk.OKXConnectError
import java.util.concurrent.CancellationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RpcCallExecutor(
    private val method: String,
    private val params: JsonArray,
    private val provider: RpcProvider
) {
    suspend fun execute(): Result<Any?> {
        // Cancellation is rethrown from onFailure so that coroutine cancellation still propagates
        // instead of being returned as a failed Result.
        return runCatching {
            val timestamp = System.currentTimeMillis()
            val request = RpcRequest("2.0", method, params, timestamp)

            val body = provider.json.encodeToString(request)
                .toRequestBody("application/json".toMediaType())

            val httpRequest = Request.Builder()
                .url(provider.config.url)
                .post(body)
                .build()

            val response = provider.networkClient.newCall(httpRequest).execute()
            // A missing body becomes an empty string, which the decoder rejects, so the call fails
            // rather than returning null.
            val responseData = response.body?.string().orEmpty()
            val jsonMessage = provider.json.decodeFromString(
                RpcResponse.serializer(),
                responseData
            )

            // An RpcError becomes OKXConnectError.RpcResponseError carrying only the error
            // message, and runCatching captures it.
            when (jsonMessage) {
                is RpcResponse.RpcSuccess -> jsonMessage.result
                is RpcResponse.RpcError -> throw OKXConnectError.RpcResponseError(
                    jsonMessage.error.message
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
        }
    }
}
