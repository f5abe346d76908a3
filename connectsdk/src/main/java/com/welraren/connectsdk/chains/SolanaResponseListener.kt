package com.welraren.connectsdk.chains

import kotlin.Result

interface SolanaResponseListener : Method.ResponseListener<SolanaMethodName, Result<SolanaMethodResponse>> {
    /**
     * Failures reach onResponse as a failed Result, paired with the method name.
     */
    override fun onResponse(methodName: SolanaMethodName, response: Result<SolanaMethodResponse>)
}
