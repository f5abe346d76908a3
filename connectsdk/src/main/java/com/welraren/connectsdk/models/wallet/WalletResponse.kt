package com.welraren.connectsdk.models.wallet

import androidx.annotation.Keep
import com.welraren.connectsdk.connection.OKXConnectException
import kotlinx.serialization.Serializable

/**
 * WalletResponseSerializer replaces the default sealed-interface serialization.
 */
@Serializable(WalletResponseSerializer::class)
@Keep
sealed interface WalletResponse {

    val requestId: String

    val method: String

    /**
     * True only when method exactly equals "disconnect", case-sensitive, for any subtype including
     * Error.
     */
    fun isDisconnect(): Boolean{ return method == "disconnect" }
    /**
     * The wallet returns the RPC response after the request has executed successfully.
     */
    @Serializable
    @Keep
    data class Success(
        override val requestId: String,
        override val method: String,
        val result: String,
    ) : WalletResponse

    /**
     * The wallet returns the RPC error if the request fails.
     */
    @Serializable
    @Keep
    data class Error(
        override val requestId: String,
        override val method: String,
        val error: OKXConnectException,
    ) : WalletResponse

    /**
     * Carries no result or error.
     */
    @Serializable
    @Keep
    data class NormalResponse(override val requestId: String, override val method: String) : WalletResponse
}
