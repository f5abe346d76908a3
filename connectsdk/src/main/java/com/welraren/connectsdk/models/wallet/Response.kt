/*
 * Models a wallet's replies as a sealed Response: either Accounts, listing per-namespace accounts
 * plus results of methods run during connect, or Error, carrying an OKXConnectException. Custom
 * serializers choose the concrete subtype when decoding, and the getters classify a reply without
 * casting.
 */
package com.welraren.connectsdk.models.wallet

import androidx.annotation.Keep
import com.welraren.connectsdk.connection.OKXConnectException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = ResponseSerializer::class)
@Keep
sealed interface Response {
    val name: String

    val isErrorResponse get(): Boolean {
        return this is Error
    }

    /**
     * True only for an Error whose code equals USER_REJECTED's code; any other Error or an
     * Accounts gives false.
     */
    val isUserReject get(): Boolean {
        return this is Error && this.error.code == OKXConnectException.ErrorType.USER_REJECTED.code
    }

    @Serializable
    @Keep
    data class Accounts(
        override val name: String = "requestAccounts",
        val accounts: List<Account>,
        val walletName: String,
        @SerialName("connectRequestMethods")
        val connectRequestMethodResponses: List<ConnectRequestMethodResponse>?
    ) : Response {
        /**
         * The chainIds field keeps two colon-separated parts of each address, e.g.
         * "eip155:1:0xabc" gives "eip155:1", while an address without a colon stays whole.
         */
        @Serializable
        @Keep
        data class Account(
            val namespace: String,
            val addresses: List<String>,
            val methods: List<String>,
            val data: Map<String, Response>? = null,
            val extra: Map<String, JsonObject?>? = null,
            internal val requiredChainIds: List<String>? = null,
            internal val rpcMap: Map<String, String>? = null,
        ) {
            // Chain ids keep the first two ":"-separated parts of each address
            val chainIds: List<String> = addresses.map { it.split(":").take(2).joinToString(":") }
        }

        /**
         * ConnectRequestMethodResponseSerializer picks Success or Error when decoding.
         */
        @Serializable(with = ConnectRequestMethodResponseSerializer::class)
        @Keep
        sealed interface ConnectRequestMethodResponse {
            val method: String
            val chainId: String

            @Serializable
            @Keep
            data class Success(
                override val method: String,
                override val chainId: String,
                val result: String,
            ) : ConnectRequestMethodResponse

            @Serializable
            @Keep
            data class Error(
                override val method: String,
                override val chainId: String,
                val error: OKXConnectException
            ) : ConnectRequestMethodResponse
        }
    }

    @Serializable
    @Keep
    data class Error(
        override val name: String,
        val error: OKXConnectException,
    ) : Response
}
