/*
 * Lists the four Solana request methods, each tied to the wire string that SolanaChainHandler
 * matches against the account's methods.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.Serializable

@Serializable
enum class SolanaMethodName(override val value: String) : Method.MethodName {
    SignMessage("solana_signMessage"),
    SignTransaction("solana_signTransaction"),
    SignAllTransactions("solana_signAllTransactions"),
    SignAndSendTransaction("solana_signAndSendTransaction");
}
