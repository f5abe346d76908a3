/*
 * Passes each Solana method's outcome as a Result, so failures also reach onResponse.
 */
package com.welraren.connectsdk.chains

interface SolanaResponseListener : Method.ResponseListener<SolanaMethodName, Result<SolanaMethodResponse>> {
    override fun onResponse(methodName: SolanaMethodName, response: Result<SolanaMethodResponse>)
}
