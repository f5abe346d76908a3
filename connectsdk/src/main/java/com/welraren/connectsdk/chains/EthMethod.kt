/*
 * Defines the Ethereum wallet requests as one sealed, serializable family, so a `when` over them
 * is exhaustive. Each subtype holds the parameters of one call and fixes its `methodName` to a
 * matching `EthMethodName` entry. `EvmRPCMethod` is the exception: it builds its name from a
 * caller-given string. `PersonalSign` alone also implements `Method.ConnectAndSign`.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
sealed interface EthMethod : Method {
    @Serializable
    class WalletAddEthereumChain(
        val blockExplorerUrls: List<String>,
        @SerialName("chainId") val chainIdInHex: String,
        val chainName: String,
        val nativeCurrency: NativeCurrency,
        val rpcUrls: List<String>,
    ) : EthMethod {
        @Serializable
        class NativeCurrency(
            val name: String,
            val symbol: String,
            val decimals: Int,
        )

        override val methodName = EthMethodName.WalletAddEthereumChain
    }

    @Serializable
    class WalletSwitchEthereumChain(
        val chainId: String,
    ) : EthMethod {
        override val methodName = EthMethodName.WalletSwitchEthereumChain
    }

    @Serializable
    class WalletWatchAsset(
        val type: String,
        val options: AssetOptions,
    ) : EthMethod {
        @Serializable
        class AssetOptions(
            val address: String,
            val symbol: String,
            val image: String,
            val decimals: Int,
        )

        override val methodName = EthMethodName.WalletWatchAsset
    }

    @Serializable
    class RequestAccounts(
        val chainIds: List<String>,
        val timeToLive: Long,
    ) : EthMethod {
        override val methodName = EthMethodName.RequestAccounts
    }

    @Serializable
    class ChainId : EthMethod {
        override val methodName = EthMethodName.ChainId
    }

    @Serializable
    class PersonalSign(val message: String) : EthMethod, Method.ConnectAndSign {
        override val methodName = EthMethodName.PersonalSign
    }

    @Serializable
    class SignTypedDataV4(val typedDataJson: String) : EthMethod {
        override val methodName = EthMethodName.SignTypedDataV4
    }

    @Serializable
    class SendTransaction(
        val from: String,
        val chainId: String? = null,
        val to: String,
        val value: String? = null,
        val data: String? = null,
        val gas: String? = null,
        val gasLimit: String? = null,
        val gasPrice: String? = null,
        val maxFeePerGas: String? = null,
        val maxPriorityFeePerGas: String? = null,
        val nonce: String? = null,
    ) : EthMethod {
        override val methodName = EthMethodName.SendTransaction
    }

    @Serializable
    data class EvmRPCMethod(
        val rpcMethod: String,
        val params: JsonArray,
    ) : EthMethod {
        /**
         * Set once when the object is built, so "eth_getBalance" gives
         * `RPCRequest("eth_getBalance")`. The `params` array is kept as raw JSON and not checked
         * here.
         */
        override val methodName: EthMethodName = EthMethodName.RPCRequest(rpcMethod)
    }
}
