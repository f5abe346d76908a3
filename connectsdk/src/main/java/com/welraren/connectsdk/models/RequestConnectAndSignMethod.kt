/*
 * Serializable request that pairs a Method.ConnectAndSign value with the chain id string it
 * applies to.
 */
package com.welraren.connectsdk.models

import androidx.annotation.Keep
import com.welraren.connectsdk.chains.Method
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class RequestConnectAndSignMethod(val method: Method.ConnectAndSign, val chainId: String)
