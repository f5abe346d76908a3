/*
 * Holds one persisted wallet session (its keys, topic, wallet details and approved accounts) and
 * derives chain views from those accounts once, when the object is built.
 */
package com.welraren.connectsdk.session

import androidx.annotation.Keep
import com.welraren.connectsdk.crypt.X25519KeyPair
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.models.wallet.WalletInfo
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class SessionInfo(
    internal val clientId: String,
    internal val topic: String,
    internal val keyPair: X25519KeyPair,
    val walletInfo: WalletInfo,
    internal val accounts: List<Response.Accounts.Account>,
    val redirect: String,
    internal val timestamp: Long,
    internal val protocalVersion: Int = 2,
    internal val lastActiveTimestamp: Long? = null,
) {


    /**
     * Merges every account's addresses, dropping duplicates and keeping first-seen order.
     */
    val connectedCaipChains: List<String> =
        accounts.flatMap { account -> account.addresses }
            .distinct()

    // Keeps only the "namespace:reference" part of each CAIP-10 address
    val connectedCaipChainIds: Set<String> =
        connectedCaipChains
            .map { caipId ->
                val parts = caipId.split(":")
                // For example, "eip155:1:0xabc" yields "eip155:1", while a value with no colon
                // stays whole.
                parts.take(2).joinToString(":")
            }.toSet()
    /**
     * A chain is required only if its own account lists it in requiredChainIds, so a null list
     * makes all that account's chains optional.
     */
    val requiredConnectedChainIds: Set<String> =
        accounts.flatMap { account ->
            account.chainIds.filter { id -> account.requiredChainIds?.contains(id) == true }
        }.toSet()

    /**
     * Filtered per account, so a chain required on one account but not another lands in both sets.
     */
    val optionalConnectedChainIds: Set<String> =
        accounts.flatMap { account ->
            account.chainIds.filter { id -> account.requiredChainIds?.contains(id) != true }
        }.toSet()

    /**
     * Each read returns a fresh copy of accounts.
     */
    val publicAccounts: List<Response.Accounts.Account>
        get() = accounts.toList()
}
