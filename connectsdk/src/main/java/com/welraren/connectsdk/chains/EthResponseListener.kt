/*
 * Fixes the generic listener to Ethereum method names and Result-wrapped Ethereum responses.
 */
package com.welraren.connectsdk.chains

interface EthResponseListener :
    Method.ResponseListener<EthMethodName, Result<EthMethodResponse>> {
    override fun onResponse(methodName: EthMethodName, response: Result<EthMethodResponse>)
}
