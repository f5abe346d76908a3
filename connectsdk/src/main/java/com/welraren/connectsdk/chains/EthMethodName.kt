/*
 * Models Ethereum JSON-RPC method names as a serializable sealed hierarchy where each subtype
 * exposes its wire string through value. Named singletons cover the wallet, account, chain and
 * signing calls; any other method string is carried by RPCRequest, and fromValue turns a raw
 * string back into one of these.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.Serializable

@Serializable
sealed class EthMethodName(override val value: String): Method.MethodName {
    @Serializable
    object WalletAddEthereumChain :EthMethodName("wallet_addEthereumChain")

    @Serializable
    object WalletSwitchEthereumChain : EthMethodName("wallet_switchEthereumChain")

    @Serializable
    object WalletWatchAsset : EthMethodName("wallet_watchAsset")

    @Serializable
    object RequestAccounts : EthMethodName("eth_requestAccounts")

    @Serializable
    object ChainId : EthMethodName("eth_chainId")

    @Serializable
    object PersonalSign : EthMethodName("personal_sign")

    @Serializable
    object SignTypedDataV4 : EthMethodName("eth_signTypedData_v4")

    //eth_sendTransaction
    @Serializable
    object SendTransaction : EthMethodName("eth_sendTransaction")

    //others
    @Serializable
    data class RPCRequest(private val methodValue: String) : EthMethodName(methodValue)

    companion object {

        /**
         * Checks the string against each singleton's value and returns the first match; otherwise
         * it wraps the string, so "eth_chainId" gives ChainId while "eth_getBalance" gives
         * RPCRequest("eth_getBalance").
         */
        fun fromValue(value: String): EthMethodName {
            return when (value) {
                SendTransaction.value -> SendTransaction
                RequestAccounts.value -> RequestAccounts
                WalletWatchAsset.value -> WalletWatchAsset
                WalletAddEthereumChain.value -> WalletAddEthereumChain
                PersonalSign.value -> PersonalSign
                ChainId.value -> ChainId
                WalletSwitchEthereumChain.value -> WalletSwitchEthereumChain
                SignTypedDataV4.value -> SignTypedDataV4
                else -> RPCRequest(value)
            }
        }
    }

}
