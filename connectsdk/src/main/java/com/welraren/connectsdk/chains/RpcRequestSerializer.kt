/*
 * Converts RpcRequest to and from a structured encoding with four elements in fixed index order:
 * jsonrpc, method, params and id. Deserialization reads the elements either sequentially or by
 * index, records each one it finds in a bit mask, and then rejects input that lacks method, params
 * or id. Serialization writes jsonrpc only when it differs from "2.0" or the encoder asks for
 * defaults, and always writes the other three.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException
import kotlinx.serialization.json.JsonArray

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
public object RpcRequestSerializer : GeneratedSerializer<RpcRequest> {
    /**
     * The element indices 0 to 3 declared here must match the indices used in deserialize and
     * serialize, and the order of childSerializers.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.welraren.connectsdk.chains.RpcRequest") {
            element("jsonrpc", String.serializer().descriptor, isOptional = true)
            element("method", String.serializer().descriptor, isOptional = false)
            element("params", JsonArray.serializer().descriptor, isOptional = false)
            element("id", Long.serializer().descriptor, isOptional = false)
        }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            String.serializer(),
            String.serializer(),
            JsonArray.serializer(),
            Long.serializer()
        )

    override fun deserialize(decoder: Decoder): RpcRequest {
        val composite = decoder.beginStructure(descriptor)

        // Bit mask of decoded elements: 1 is jsonrpc, 2 is method, 4 is params and 8 is id. For
        // example, input with only method and id gives 2 or 8 = 10, and 10 and 0b1110 is 10, not
        // 14, so decoding fails as a missing field.
        var seen = 0
        // Kept when jsonrpc is absent, since that element is optional.
        var jsonrpc: String = "2.0"
        var method: String? = null
        var params: JsonArray? = null
        var id: Long = 0L

        // In sequential mode the decoder supplies every element in index order, so no index lookup
        // is done and all four bits are set at once.
        if (composite.decodeSequentially()) {
            jsonrpc = composite.decodeStringElement(descriptor, 0)
            method = composite.decodeStringElement(descriptor, 1)
            params = composite.decodeSerializableElement(
                descriptor, 2, JsonArray.serializer(), params
            )
            id = composite.decodeLongElement(descriptor, 3)
            seen = 0b1111
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                // Any other index throws; a repeated key is decoded again and overwrites the
                // earlier value.
                if (index == CompositeDecoder.DECODE_DONE) break

                when (index) {
                    0 -> {
                        jsonrpc = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        method = composite.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        params = composite.decodeSerializableElement(
                            descriptor, 2, JsonArray.serializer(), params
                        )
                        seen = seen or 4
                    }
                    3 -> {
                        id = composite.decodeLongElement(descriptor, 3)
                        seen = seen or 8
                    }
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }

        composite.endStructure(descriptor)
        // "jsonrpc" is optional; "method", "params" and "id" must be present
        if ((seen and 0b1110) != 0b1110) {
            throwMissingFieldException(seen, 0b1110, descriptor)
        }
        // The non-null assertions hold because the mask check above proves method and params were
        // decoded.
        return RpcRequest(jsonrpc, method!!, params!!, id)
    }

    override fun serialize(encoder: Encoder, value: RpcRequest) {
        val composite = encoder.beginStructure(descriptor)

        // The default "2.0" is left out unless the encoder requests defaults; any other value is
        // always written.
        if (composite.shouldEncodeElementDefault(descriptor, 0) || value.jsonrpc != "2.0") {
            composite.encodeStringElement(descriptor, 0, value.jsonrpc)
        }
        composite.encodeStringElement(descriptor, 1, value.method)
        composite.encodeSerializableElement(descriptor, 2, JsonArray.serializer(), value.params)
        composite.encodeLongElement(descriptor, 3, value.id)

        composite.endStructure(descriptor)
    }
}
