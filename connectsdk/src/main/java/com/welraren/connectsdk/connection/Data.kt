package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

// 通用事件数据类
@Serializable
@Keep
data class Data(
    val messageId: String,
    val topic: String,
    val message: String,
    val isInternalData: Boolean? = null,
    val publishedAt: Long,
)
