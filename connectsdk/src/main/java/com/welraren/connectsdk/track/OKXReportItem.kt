package com.welraren.connectsdk.track

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * OKX report item
 */
@Keep
@Serializable
data class OKXReportItem(
    val uuid: String,
    val version: String,
    val type: String,
    val action: String,
    val content: String,
    val timestamp: Long,
    val platform: String = "android",
    val side: String = "dapp",
    val lang: String?,
    val url: String?,
    val userAgent: String?
) : TrackEvent()
