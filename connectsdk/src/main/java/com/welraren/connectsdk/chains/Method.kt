/*
 * Serializable sealed root for chain requests, with the name, response and listener contracts that
 * chain handlers take as type parameters.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.Serializable

@Serializable
sealed interface Method {
    val methodName: MethodName

    interface MethodName {
        val value: String
    }

    interface Response

    interface ResponseListener<RequestMethodName : MethodName, MethodResponse : Result<Response>> {
        fun onResponse(methodName: RequestMethodName, response: MethodResponse)
    }

    @Serializable
    sealed interface ConnectAndSign : Method
}
