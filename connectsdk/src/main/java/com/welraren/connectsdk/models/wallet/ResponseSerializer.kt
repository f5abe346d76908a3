/*
 * Chooses which Response subtype decodes a JSON object by inspecting its keys: an "error" key
 * takes priority, and otherwise the "name" field must be "requestAccounts".
 */
package com.welraren.connectsdk.models.wallet

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ResponseSerializer : JsonContentPolymorphicSerializer<Response>(Response::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Response> =
        when {
            // Key presence alone decides this, so an explicit JSON null under "error" still
            // selects Error.
            element.jsonObject["error"] != null -> Response.Error.serializer()
            else -> {
                when (val requestMethodName = element.jsonObject["name"]?.jsonPrimitive?.content) {
                    "requestAccounts" -> Response.Accounts.serializer()
                    else -> {
                        // A missing "name" reaches here too, with the message beginning "null".
                        throw IllegalArgumentException("$requestMethodName should not exist")
                    }
                }
            }
        }
}
