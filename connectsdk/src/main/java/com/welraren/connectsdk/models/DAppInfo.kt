package com.welraren.connectsdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so serialized input may omit any of them; only origin is mutable
 * and nullable.
 */
@Keep
@Serializable
data class DAppInfo(
    val url: String = "",
    val name: String = "",
    val icon: String = "",
    var origin: String? = "",
)
