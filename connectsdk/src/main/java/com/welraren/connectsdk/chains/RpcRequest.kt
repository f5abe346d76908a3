package com.welraren.connectsdk.chains

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Represents an RPC request.
 */
@Serializable
data class RpcRequest(
    /**
     * The JSON-RPC version.
     */
    val jsonrpc: String = "2.0",
    /**
     * The RPC method name.
     */
    val method: String,
    /**
     * The parameters to be passed to the RPC method.
     */
    val params: JsonArray,
    /**
     * The request ID.
     */
    val id: Long,
)
