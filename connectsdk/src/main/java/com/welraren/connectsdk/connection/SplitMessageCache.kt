package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 分包消息缓存
 */
@Serializable
@Keep
data class SplitMessageCache(
    /**
     * 消息的topic
     */
    val topic: String,

    /**
     * 分包组ID
     */
    val packageGroupId: String,

    /**
     * 总分包数量
     */
    val totalCount: Int,

    /**
     * 所有已打包好的项
     */
    val packages: List<String>,

    /**
     * 已发送的包序列号集合
     */
    val sentPackages: Set<Int> = emptySet(),

    /**
     * 缓存创建时间戳
     */
    val timestamp: Long = System.currentTimeMillis()
)
