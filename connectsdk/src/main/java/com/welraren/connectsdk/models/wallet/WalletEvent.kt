package com.welraren.connectsdk.models.wallet

import androidx.annotation.Keep
import com.welraren.connectsdk.connection.OKXConnectException
import kotlinx.serialization.Serializable

/**
 * An event that the wallet or the dApp sends outside a request: the wallet's answer to a connect
 * request, or a disconnect. WalletEventSerializer picks the subtype by `method`.
 */
@Serializable(with = WalletEventSerializer::class)
@Keep
sealed interface WalletEvent {
    val method: String

    @Serializable
    @Keep
    data class ConnectSuccess(
        override val method: String = "connect",
        val payload: Payload,
    ) : WalletEvent {
        @Serializable
        @Keep
        data class Payload(
            val wallet: WalletInfo,
            val responses: List<@Serializable(with = WalletEventResponseSerializer::class) Response>? = null,
        )
    }

    @Serializable
    @Keep
    data class ConnectError(
        override val method: String = "connect_error",
        val payload: OKXConnectException? = null,
    ) : WalletEvent

    @Serializable
    @Keep
    data class Disconnect(override val method: String = "disconnect") : WalletEvent
}
