/*
 * Serializable, shrink-protected record pairing a clientId string with a message string.
 */
package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
internal data class FirstConnectMessage(
    val clientId: String,
    val message: String
)
