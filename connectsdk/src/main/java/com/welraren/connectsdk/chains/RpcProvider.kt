package com.welraren.connectsdk.chains

import com.welraren.connectsdk.OKXConnectError
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handles direct blockchain RPC communication for chain-specific operations.
 *
 * This class provides a standardized way to interact with blockchain nodes via JSON-RPC,
 * handling the following responsibilities:
 *
 * 1. **RPC Communication**: Sends JSON-RPC requests to blockchain nodes
 * 2. **Response Processing**: Parses and validates RPC responses
 * 3. **Error Handling**: Converts RPC errors to OKXConnectError instances
 * 4. **Request Serialization/Deserialization**: JSON serialization
 *
 * @param config Configuration for the RPC endpoint
 * @param networkClient HTTP client for making network requests
 * @param json JSON serializer used for requests and responses
 * @param ioDispatcher Context the network call runs in
 */
class RpcProvider(
    internal val config: RpcConfig,
    internal val networkClient: OkHttpClient,
    internal val json: Json,
    private val ioDispatcher: CoroutineContext
) {
    /**
     * Executes a JSON-RPC method call on the blockchain node.
     *
     * This method:
     * 1. Constructs a JSON-RPC request
     * 2. Sends it to the configured RPC endpoint
     * 3. Processes the response
     * 4. Returns the result, or a failure holding the error
     *
     * @param method The JSON-RPC method to call (e.g., "eth_blockNumber")
     * @param params The parameters to pass to the method
     * @return Result containing the RPC result, or an error if the call fails
     * (OKXConnectError.RpcResponseError if the RPC returns an error)
     */
    suspend fun call(method: String, params: JsonArray): Result<JsonElement> = withContext(ioDispatcher) {
        // Nothing leaves this block as an exception except cancellation. Coroutine cancellation is
        // a java.util.concurrent.CancellationException, so the catch below rethrows it.
        try {
            // Request id is taken from the current time
            val requestId = System.currentTimeMillis()

            // Create and serialize JSON-RPC request
            val requestJson = json.encodeToString(
                RpcRequest.serializer(),
                RpcRequest(
                    method = method,
                    params = params,
                    id = requestId
                )
            ).toRequestBody("application/json".toMediaType())

            // Build and send HTTP request
            val request = Request.Builder()
                .url(config.url)
                .post(requestJson)
                .build()

            // execute() blocks the current thread, which is why the whole call runs inside
            // withContext(ioDispatcher). The HTTP status is not checked, so any body reaches the
            // decoder.
            val response = networkClient.newCall(request).execute()

            // Process response
            val responseBody = response.body?.string() ?: ""
            // A missing body becomes "", which cannot be decoded and ends as Result.failure.
            val rpcResponse = json.decodeFromString(RpcResponse.serializer(), responseBody)

            // An RPC-level error is thrown here so that it falls into the Throwable catch,
            // carrying only the error message.
            val result = when (rpcResponse) {
                is RpcResponse.RpcSuccess -> rpcResponse.result
                is RpcResponse.RpcError -> throw OKXConnectError.RpcResponseError(rpcResponse.error.message)
            }
            // The raw result element is returned undecoded, and callers parse it themselves.
            Result.success(result)
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of becoming a failure
            throw e
        } catch (e: Throwable) {
            // Network, decoding and RPC errors all end up here as a failure instead of being
            // thrown.
            Result.failure(e)
        }
    }

    /**
     * Gets the current RPC configuration
     * @return The RPC configuration used by this provider
     */
    fun getRpcConfig(): RpcConfig = config

    /**
     * Configuration for an RPC endpoint
     * @property url The URL of the JSON-RPC endpoint
     */
    data class RpcConfig(val url: String)
}
