/*
 * Holds the wallet's self-description decoded from JSON, and derives from its maximum protocol
 * version whether split data is supported.
 */
package com.welraren.connectsdk.models.wallet

import androidx.annotation.Keep
import com.welraren.connectsdk.utils.gte
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@Keep
data class WalletInfo(
    val walletName: String? = null,
    val appName: String,
    val appVersion: String,
    val platform: String,
    internal val maxProtocolVersion: Int,
    val features: JsonObject? = null
) {
    /**
     * Computed once at construction by passing maxProtocolVersion and the threshold constant below
     * to gte.
     */
    internal val isSupportSplitData: Boolean = gte(maxProtocolVersion, WALLET_SPLIT_DATA_PROTOCOL_VERSION_FROM)

    companion object {
        const val WALLET_SPLIT_DATA_PROTOCOL_VERSION_FROM = 2
    }
}
