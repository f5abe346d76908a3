@file:JvmName("IChainHandlerKt")

package com.welraren.connectsdk.chains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Keeps only the parameters by dropping methodName. The cast assumes the method encodes as an
 * object.
 */
internal fun Json.encodeMethodToJsonObject(method: Method): JsonObject {
    return (encodeToJsonElement(Method.serializer(), method) as JsonObject).filterKeys { it != "methodName" }
        .let(::JsonObject)
}
