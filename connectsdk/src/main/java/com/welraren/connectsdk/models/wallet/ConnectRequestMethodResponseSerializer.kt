/*
 * Chooses, from the raw JSON object, whether a connect-request method response decodes as its
 * Error or its Success variant.
 */
package com.welraren.connectsdk.models.wallet

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal object ConnectRequestMethodResponseSerializer : JsonContentPolymorphicSerializer<Response.Accounts.ConnectRequestMethodResponse>(
    Response.Accounts.ConnectRequestMethodResponse::class
) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Response.Accounts.ConnectRequestMethodResponse> {
        // Only the presence of the key decides: an explicit "error": null is JsonNull, not Kotlin
        // null, so it still picks Error.
        return if (element.jsonObject["error"] != null) {
            Response.Accounts.ConnectRequestMethodResponse.Error.serializer()
        } else {
            Response.Accounts.ConnectRequestMethodResponse.Success.serializer()
        }
    }
}
