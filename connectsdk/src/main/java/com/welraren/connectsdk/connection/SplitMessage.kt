package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * One package of a message sent in parts: the published message text of each package is this
 * object's JSON. Joining the contents of packages 0 until totalCount gives the whole message.
 */
@Serializable
@Keep
internal data class SplitMessage(
    val packageGroupId: String,
    val index: Int,
    val totalCount: Int,
    val content: String,
)
