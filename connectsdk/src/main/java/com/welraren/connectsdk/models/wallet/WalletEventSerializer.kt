/*
 * Chooses which WalletEvent subtype to decode by reading the JSON object's method field, so one
 * sealed type covers connect, connect-error and disconnect messages.
 */
package com.welraren.connectsdk.models.wallet

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object WalletEventSerializer : JsonContentPolymorphicSerializer<WalletEvent>(WalletEvent::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<WalletEvent> {
        val method = element.jsonObject["method"]?.jsonPrimitive?.content
        // Matching is exact and case-sensitive, and a missing or unknown method throws
        // IllegalArgumentException, so each new event kind needs its own branch here.
        return when (method) {
            "connect_error" -> WalletEvent.ConnectError.serializer()
            "disconnect" -> WalletEvent.Disconnect.serializer()
            "connect" -> WalletEvent.ConnectSuccess.serializer()
            else -> throw IllegalArgumentException("$method should not exist")
        }
    }
}
