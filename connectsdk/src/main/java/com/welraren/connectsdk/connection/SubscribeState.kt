package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 订阅状态信息
 */
@Serializable
@Keep
data class SubscribeState(
    val topic: String,
    val isSuccess: Boolean
)
