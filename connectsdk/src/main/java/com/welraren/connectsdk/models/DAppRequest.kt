/*
 * Holds one serializable request: a method name plus an optional chain id, redirect and JSON
 * params.
 */
package com.welraren.connectsdk.models

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The default requestId is the current epoch milliseconds as text, and caipChainId is serialized
 * under the JSON key chainId.
 */
@Serializable
@Keep
data class DAppRequest(
    val requestId: String = System.currentTimeMillis().toString(),
    val method: String,
    @SerialName("chainId")
    val caipChainId: String? = null,
    val redirect: String? = null,
    val params: JsonObject? = null,
)
