/*
 * Gives the SDK's connection error a JSON form. The custom Serializer reads and writes the
 * exception through the private ErrorObject, so the wire keeps that object's two fields while
 * Kotlin code sees an ErrorType. When no message is given, the exception message falls back to the
 * type's description.
 */
package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A connection or request failure. On the wire it is the wallet's error object,
 * {"code": Int, "message": String}; a code that no ErrorType has reads as UNKNOWN.
 */
@Keep
@Serializable(with = OKXConnectException.Serializer::class)
class OKXConnectException(
    val errorType: ErrorType = ErrorType.UNKNOWN,
    message: String? = null,
) : Exception(message ?: errorType.description) {

    val code: Int get() = errorType.code

    enum class ErrorType(val code: Int, val description: String) {
        UNKNOWN(0, "Unknown error"),
        BAD_REQUEST(1, "Bad request"),
        USER_REJECTED(300, "User rejected the request"),
    }

    @Serializable
    private class ErrorObject(val code: Int, val message: String? = null)

    internal object Serializer : KSerializer<OKXConnectException> {
        /**
         * Reuses ErrorObject's descriptor, so the declared shape matches what serialize and
         * deserialize actually write and read.
         */
        override val descriptor: SerialDescriptor = ErrorObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: OKXConnectException) =
            encoder.encodeSerializableValue(ErrorObject.serializer(), ErrorObject(value.code, value.message))

        override fun deserialize(decoder: Decoder): OKXConnectException {
            val error = decoder.decodeSerializableValue(ErrorObject.serializer())
            // The lookup is lossy: a code held by no entry, say 42, becomes UNKNOWN, and
            // serializing that exception again writes code 0.
            val type = ErrorType.entries.find { it.code == error.code } ?: ErrorType.UNKNOWN
            return OKXConnectException(type, error.message)
        }
    }
}
