/*
 * Decodes a JSON-RPC response by its keys: "result" selects the success form, "error" selects the
 * error form, and neither throws a provider serializer error.
 */
package com.welraren.connectsdk.chains

import com.welraren.connectsdk.OKXConnectError
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal object RpcResponseSerializer : JsonContentPolymorphicSerializer<RpcResponse>(RpcResponse::class) {
    /**
     * "result" is checked first, so an object holding both keys decodes as success; a non-object
     * element makes jsonObject throw.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<RpcResponse> =
        when {
            "result" in element.jsonObject -> RpcResponse.RpcSuccess.serializer()
            "error" in element.jsonObject -> RpcResponse.RpcError.serializer()
            else -> throw OKXConnectError.RpcProviderSerializerError()
        }
}
