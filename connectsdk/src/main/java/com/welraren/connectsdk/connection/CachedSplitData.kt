/*
 * A serializable record holding one SplitMessage with its messageId, topic and publishedAt, where
 * @Keep stops shrinking.
 */
package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
internal class CachedSplitData(
    val messageId: String,
    val topic: String,
    val message: SplitMessage,
    val publishedAt: Long,
)
