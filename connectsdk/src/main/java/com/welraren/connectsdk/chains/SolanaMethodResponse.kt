/*
 * A sealed family of response types: a when over SolanaMethodResponse can match its subtypes
 * exhaustively, each carrying signatures or a hash.
 */
package com.welraren.connectsdk.chains

sealed interface SolanaMethodResponse : Method.Response {
    class SignMessage(val signature: String) : SolanaMethodResponse

    class SignTransaction(val signature: String) : SolanaMethodResponse

    class SignAllTransactions(val signatures: List<String>) : SolanaMethodResponse

    class SignAndSendTransaction(val txHash: String) : SolanaMethodResponse
}
