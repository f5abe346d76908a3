/*
 * Typed results for Ethereum method calls, one class per method, each a Method.Response so chain
 * handlers can return them through the generic response type.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.json.JsonElement

sealed interface EthMethodResponse : Method.Response {
    class RequestAccounts(val accounts: List<String>) : EthMethodResponse {
        override fun toString() = "RequestAccounts(accounts=$accounts)"
    }

    class ChainId(val chainId: String) : EthMethodResponse {
        override fun toString() = "ChainId(chainId=$chainId)"
    }

    class PersonalSign(val signature: String) : EthMethodResponse
    class SignTypedDataV4(val signature: String) : EthMethodResponse
    class SendTransaction(val txHash: String) : EthMethodResponse
    class EvmRpcResponse(val result: JsonElement) : EthMethodResponse
    class WalletAddEthereumChain(val caipAccount: String) : EthMethodResponse
    /**
     * Holds only Unit, so toString shows no field.
     */
    class WalletSwitchEthereumChain(val result: Unit) : EthMethodResponse {
        override fun toString() = "WalletSwitchEthereumChain()"
    }

    class WalletWatchAsset(val isAdded: Boolean) : EthMethodResponse
}
