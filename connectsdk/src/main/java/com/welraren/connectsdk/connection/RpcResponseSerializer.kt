/*
 * Picks which RpcResponse subtype decodes a JSON object by testing its keys in a fixed order:
 * method, hasMore, result, error. The first key found wins, so an object with several of these
 * keys decodes as the earliest one.
 */
package com.welraren.connectsdk.connection

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

internal object RpcResponseSerializer :
    JsonContentPolymorphicSerializer<RpcResponse>(RpcResponse::class) {

    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<RpcResponse> {
        // A non-object element throws here before any key is checked.
        val jsonObject = element.jsonObject
        return when {
            jsonObject.containsKey("method") -> {
                // Only a primitive method equal to disconnect selects Disconnect; any other method
                // value becomes Push.
                if ((jsonObject["method"] as? JsonPrimitive)?.content == "disconnect") {
                    RpcResponse.Disconnect.serializer()
                } else {
                    RpcResponse.Push.serializer()
                }
            }

            jsonObject.containsKey("hasMore") -> {
                RpcResponse.FetchSuccess.serializer()
            }

            jsonObject.containsKey("result") -> {
                val result = jsonObject["result"]
                // Check if result is a boolean
                if ((result as? JsonPrimitive)?.booleanOrNull != null) {
                    RpcResponse.Success.serializer()
                } else {
                    // Any non-boolean result is treated as a FetchSuccess
                    RpcResponse.FetchSuccess.serializer()
                }
            }

            // Reached only when none of the earlier keys exist; any other object throws.
            jsonObject.containsKey("error") -> RpcResponse.Error.serializer()
            else -> throw IllegalArgumentException("Unknown RpcResponse type")
        }
    }
}
