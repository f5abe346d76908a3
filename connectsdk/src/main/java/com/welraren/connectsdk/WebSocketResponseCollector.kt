package com.welraren.connectsdk

import android.util.Log

import com.welraren.connectsdk.models.wallet.WalletResponse

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects wallet responses from the WebSocket flow and hands each one to the
 * pending request with the same request id.
 */
internal class WebSocketResponseCollector(
    private val connectManager: OKXConnectManager
) : FlowCollector<WalletResponse> {

    /**
     * Parses the response for its pending request, passes the result (or the
     * error) to the request's callback and completes its deferred. The pending
     * request is removed in every case.
     */
    suspend fun handleResponse(data: WalletResponse) {
        try {
            try {
                // A response whose request id has no pending entry is dropped without calling any
                // callback.
                connectManager.pendingRequests[data.requestId]?.let { requestInfo ->
                    val result = connectManager.chainManager.processMethodResponse(data, requestInfo.chainId)
                    try {
                        requestInfo.callback(result.mapCatching { it ?: throw OKXConnectError.WebsocketResponseMismatchError() })
                    } finally {
                        // Completed in finally so the waiting caller is released even if the
                        // callback throws.
                        requestInfo.responseDeferred.complete(Unit)
                    }
                }
            } catch (e: Exception) {
                Log.e("OKXConnectManager", "Error processing response", e)
                // A failure from processMethodResponse reaches the callback as a failure result. A
                // callback that already ran, and threw, is not called a second time.
                connectManager.pendingRequests[data.requestId]?.takeIf { !it.responseDeferred.isCompleted }?.let {
                    try {
                        it.callback(Result.failure(e))
                    } finally {
                        it.responseDeferred.complete(Unit)
                    }
                }
            }
        } finally {
            // Removal sits in the outer finally, so the entry is cleared on success and on error.
            connectManager.pendingRequests.remove(data.requestId)
        }

    }

    override suspend fun emit(data: WalletResponse) {
        handleResponse(data)
    }
}
