/*
 * Picks the Response subtype for a wallet event response from its JSON fields: an error key takes
 * priority, and otherwise the name field decides.
 */
package com.welraren.connectsdk.models.wallet

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object WalletEventResponseSerializer : JsonContentPolymorphicSerializer<Response>(Response::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Response> {
        if (element.jsonObject["error"] != null) {
            return Response.Error.serializer()
        }
        val name = element.jsonObject["name"]?.jsonPrimitive?.content
        // Only "requestAccounts" is accepted; a missing name gives null, which falls to else and
        // throws "null should not exist".
        return when (name) {
            "requestAccounts" -> Response.Accounts.serializer()
            else -> throw IllegalArgumentException("$name should not exist")
        }
    }
}
