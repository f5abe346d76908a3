/*
 * Converts a WalletResponse received for a chain into an optional Method.Response wrapped in a
 * Result. On success, the ChainManager's handler for chainId maps the wallet's method string to a
 * method name and builds the response. Wallet errors fail the Result, and every failure is logged.
 */
package com.welraren.connectsdk.chains

import android.util.Log
import com.welraren.connectsdk.models.wallet.WalletResponse

class WalletResponseProcessor(
    private val response: WalletResponse,
    private val manager: ChainManager,
    private val chainId: String
) {
    suspend fun process(): Result<Method.Response?> = runCatching {
        when (response) {
            is WalletResponse.Success -> {
                val chainHandler = manager.getChainHandler(chainId)
                val methodName = chainHandler.resolveMethodName(response.method)
                // getOrThrow turns a failed handler Result into an exception, which the enclosing
                // runCatching catches.
                chainHandler.processMethodResponse(
                    methodName,
                    response.result,
                    chainId
                ).getOrThrow()
            }
            is WalletResponse.Error -> {
                throw response.error
            }
            is WalletResponse.NormalResponse -> {
                Log.d("ChainManager", "Received normal response for method: ${response.method}")
                // A normal response produces no Method.Response, so the Result succeeds with null.
                null
            }
        }
    }.onFailure { error ->
        Log.e("ChainManager", "Failed to process method response", error)
    }
}
