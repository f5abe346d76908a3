/*
 * Serializable, shrink-protected record pairing a topic with its Long publishedAt value.
 */
package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
internal data class DisconnectedTopic(
    val topic: String,
    val publishedAt: Long
)
