package com.welraren.connectsdk.connection

object OKXConnectNetworkConfig {

    /**
     * The L suffix keeps the product a Long: 5 * 60 * 1000 = 300000 ms.
     */
    const val TTL_IN_MILLIS = 5 * 60 * 1000L // 5 minutes

    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    const val TTL_FOR_DISCONNECT_IN_MILLIS = 24 * 60 * 60 * 1000L // 24 hours

    const val TIMEOUT_DELAY_IN_SECONDS = 10L

    const val PING_INTERVAL_IN_SECONDS = 20L

    const val ERR_CODE_REPEATED_LOGIN = -32001

    const val KEY_ORIGIN_URL = "ivur-igbfft-ptjip"

    const val MAX_CHUNKED_MESSAGE_LENGTH = 63000

    const val MAX_RETRY_COUNT_FOR_SPLIT_MESSAGE = 3

    const val RETRY_DELAY_MS_FOR_SPLIT_MESSAGE = 500L // retry interval after any splitmessage send failure.

    const val SEND_INTERVAL_MS_FOR_SPLIT_MESSAGE = 10L // send interval (throttling) for splitmessages

    /**
     * This equals SPLIT_DATA_PROTOCOL_VERSION_FROM, so going below 2 leaves no supported version
     * with splitmessage.
     */
    const val MAX_PROTOCOL_VER = 2

    // the minimum protocol version that supports splitmessage.
    const val SPLIT_DATA_PROTOCOL_VERSION_FROM = 2

    val WS_URLS = listOf(
        "wss://relay1.example/ws/v1/wallet-connect-relay",
        "wss://relay2.example/ws/v1/wallet-connect-relay",
        "wss://relay3.example/ws/v1/wallet-connect-relay",
    )

}
