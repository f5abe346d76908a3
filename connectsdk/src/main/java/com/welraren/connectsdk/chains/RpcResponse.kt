/*
 * Models a JSON-RPC reply as either a success holding a raw JSON result or an error holding a code
 * and message, both carrying the version and request id.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding uses RpcResponseSerializer instead of the default sealed-class handling.
 */
@Serializable(with = RpcResponseSerializer::class)
sealed interface RpcResponse {
    val jsonrpc: String
    val id: Long

    @Serializable
    data class RpcSuccess(
        override val jsonrpc: String,
        override val id: Long,
        val result: JsonElement,
    ) : RpcResponse

    @Serializable
    data class RpcError(
        override val jsonrpc: String,
        override val id: Long,
        val error: Error,
    ) : RpcResponse

    @Serializable
    data class Error(
        val code: Int,
        val message: String,
        val data: JsonElement? = null,
    )
}
