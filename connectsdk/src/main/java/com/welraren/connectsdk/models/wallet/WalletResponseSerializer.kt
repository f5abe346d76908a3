/*
 * Selects the WalletResponse variant for a JSON object only from which keys it contains, before
 * any field is decoded.
 */
package com.welraren.connectsdk.models.wallet

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal object WalletResponseSerializer : JsonContentPolymorphicSerializer<WalletResponse>(WalletResponse::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<WalletResponse> {
        return element.jsonObject.run {
            // Order matters: an object with both "result" and "error" becomes Success, and one
            // with neither key falls through to NormalResponse.
            when {
                containsKey("result") -> WalletResponse.Success.serializer()
                containsKey("error") -> WalletResponse.Error.serializer()
                else -> WalletResponse.NormalResponse.serializer()
            }
        }
    }
}
