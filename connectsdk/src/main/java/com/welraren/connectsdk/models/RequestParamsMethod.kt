/*
 * Holds request parameters naming a method, a chain id and an optional redirect.
 */
package com.welraren.connectsdk.models

import androidx.annotation.Keep
import com.welraren.connectsdk.chains.Method
import kotlinx.serialization.Serializable

/**
 * redirect defaults to null, so decoded input may omit it.
 */
@Serializable
@Keep
data class RequestParamsMethod(
    val method: Method,
    val chainId: String,
    val redirect: String? = null,
)
