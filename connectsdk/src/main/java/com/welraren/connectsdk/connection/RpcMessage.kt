/*
 * Serializable JSON-RPC request holding a method name and object params, with the version
 * defaulting to 2.0.
 */
package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@Keep
data class RpcMessage(
    val jsonrpc: String = "2.0",
    val id: String = System.currentTimeMillis().toString(),
    val method: String,
    val params: JsonObject
)
