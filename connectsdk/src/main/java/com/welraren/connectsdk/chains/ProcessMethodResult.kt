package com.welraren.connectsdk.chains

import kotlinx.serialization.json.JsonObject

/**
 * Result of method processing that indicates how the method should be handled.
 * Can either be processed locally or forwarded to the connected wallet.
 */
sealed interface ProcessMethodResult {
    /**
     * Indicates that the method should be forwarded to the connected wallet for processing.
     *
     * @property jsonObject The JSON-RPC request to be sent to the wallet
     */
    data class ForwardToWallet(val jsonObject: JsonObject) : ProcessMethodResult

    /**
     * Indicates that the method was handled locally with an immediate response.
     *
     * @property response The result to be returned to the caller
     */
    data class LocalResponse(val response: Result<Method.Response>) : ProcessMethodResult
}
