/*
 * Models the Solana requests the SDK can send as a sealed, serializable hierarchy, each case
 * fixing its wire method name through methodName. SignAllTransactions reuses SignTransaction
 * entries, so a batch has the same shape as single requests.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SolanaMethod : Method {

    @Serializable
    class SignMessage(
        @SerialName("message") val base58Message: String,
    ) : SolanaMethod {
        override val methodName: SolanaMethodName = SolanaMethodName.SignMessage
    }

    @Serializable
    class SignBase58Message(
        val message: String,
        val bs58Message: String,
    ) : SolanaMethod, Method.ConnectAndSign {
        /**
         * Uses the same method name as SignMessage but also implements Method.ConnectAndSign.
         */
        override val methodName: SolanaMethodName = SolanaMethodName.SignMessage
    }

    @Serializable
    class SignTransaction(val data: String?, val from: String?) : SolanaMethod {
        override val methodName: SolanaMethodName = SolanaMethodName.SignTransaction
    }

    @Serializable
    class SignAllTransactions(val transactions: List<SignTransaction>) : SolanaMethod {
        override val methodName: SolanaMethodName = SolanaMethodName.SignAllTransactions
    }

    @Serializable
    class SignAndSendTransaction(val data: String?, val from: String?) : SolanaMethod {
        override val methodName: SolanaMethodName = SolanaMethodName.SignAndSendTransaction
    }
}
