package com.welraren.connectsdk.chains

import kotlin.Result

interface SolanaResponseListener : Method.ResponseListener<SolanaMethodName, Result<SolanaMethodResponse>> {
    /**
     * The response is typed Any, so receivers must check its type.
     */
    fun onResponse(methodName: SolanaMethodName, response: Any)
}
