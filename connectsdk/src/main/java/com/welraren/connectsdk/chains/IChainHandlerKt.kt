@file:JvmName("IChainHandlerKt")

package com.welraren.connectsdk.chains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Keeps only the parameters by dropping methodName. The cast assumes the method encodes as an
 * object.
 */
internal fun encodeMethodToJsonObject(json: Json, method: Method): JsonObject {
    return (json.encodeToJsonElement(Method.serializer(), method) as JsonObject).filterKeys { it != "methodName" }
        .let(::JsonObject)
}
