/*
 * Serializable JSON-RPC request body whose jsonrpc field defaults to "2.0", so callers supply only
 * method, params and id.
 */
package com.welraren.connectsdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
internal data class RpcRequest(
    val jsonrpc: String = "2.0",
    val method: String,
    val params: JsonArray,
    val id: Long,
)
