/*
 * Writes a nullable list of connect-and-sign request methods as a JSON array of objects, each
 * holding the method name, chain ID and method-specific params encoded through a lazily built Json
 * instance.
 */
package com.welraren.connectsdk.models

import com.welraren.connectsdk.chains.Method
import com.welraren.connectsdk.chains.encodeMethodToJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class ConnectRequestMethodsSerializer : KSerializer<List<RequestConnectAndSignMethod>?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ConnectRequestMethods")

    val json by lazy {
        Json {
            // With NONE, objects encoded through this instance carry no class discriminator key.
            classDiscriminatorMode = ClassDiscriminatorMode.NONE
            encodeDefaults = true
            ignoreUnknownKeys = true
        }
    }

    override fun deserialize(decoder: Decoder): List<RequestConnectAndSignMethod>? {
       return null
    }

    override fun serialize(encoder: Encoder, value: List<RequestConnectAndSignMethod>?) {
        // A null list becomes JSON null, not an empty array.
        if (value == null) {
            encoder.encodeNull()
            return
        }

        // Each entry is built as a JsonElement first, so two entries yield a JSON array of two
        // objects with keys method, chainId and params.
        encoder.encodeSerializableValue(ListSerializer(JsonElement.serializer()), value.map {
            when (it.method) {
                is Method -> {
                    buildJsonObject {
                        put("method", JsonPrimitive(it.method.methodName.value))
                        put("chainId", JsonPrimitive(it.chainId))
                        put("params", encodeMethodToJsonObject(json, it.method))
                    }
                }
            }
        })
    }
}
