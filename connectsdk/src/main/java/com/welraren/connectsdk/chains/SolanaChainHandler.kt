/*
 * Turns Solana requests into parameters to forward to a wallet, and turns the wallet's raw replies
 * back into typed results, for one account's addresses and methods. processMethod validates and
 * encodes on the I/O dispatcher, and processMethodResponse parses each reply by method and
 * notifies responseListener before returning. The default chain id is mutable state that
 * setDefaultChain writes and getDefaultChain reads.
 */
package com.welraren.connectsdk.chains

import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.models.wallet.Response
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class SolanaChainHandler(
    override val account: Response.Accounts.Account,
    override val responseListener: SolanaResponseListener,
    private val json: Json,
    private val ioDispatcher: CoroutineContext,
    private val networkClient: OkHttpClient
) : IChainHandler<
        SolanaMethod,
        SolanaMethodResponse,
        SolanaResponseListener,
        SolanaMethodName> {
    override val supportedCaipAccounts = account.addresses.toSet()

    /**
     * Keeps only raw method strings that equal a SolanaMethodName value, so unknown strings are
     * dropped and duplicates collapse into one set entry.
     */
    override val supportedMethods =
        account.methods
            .mapNotNull { raw -> SolanaMethodName.values().find { m -> m.value == raw } }
            .toSet()

    /**
     * Starts as the first supported chain id, or null when there is none.
     */
    private var defaultChainId: String? = supportedCaipChainIds.firstOrNull()

    override suspend fun processMethod(
        method: SolanaMethod,
        caipChainId: String
    ): Result<ProcessMethodResult> = withContext(ioDispatcher) {
        // Any exception from validation or encoding becomes a failed Result instead of escaping
        // the coroutine.
        runCatching {
            validateRequest(caipChainId, method)
            val params = encodeMethodToJsonObject(json, method)
            ProcessMethodResult.ForwardToWallet(params)
        }
    }

    override suspend fun processMethodResponse(
        methodName: SolanaMethodName,
        data: String,
        caipChainId: String
    ): Result<Method.Response> = withContext(ioDispatcher) {
        // The when is exhaustive over the enum, so a new SolanaMethodName needs a branch here.
        val res = when (methodName) {
            SolanaMethodName.SignMessage -> onSignMessage(data)
            SolanaMethodName.SignTransaction -> onSignTransaction(data)
            SolanaMethodName.SignAllTransactions -> onSignAllTransactions(data)
            SolanaMethodName.SignAndSendTransaction -> onSignAndSendTransaction(data)
        }
        // The listener receives failures as well as successes, before the same Result is returned.
        responseListener.onResponse(methodName, res)
        res
    }

    private fun onSignMessage(signature: String): Result<SolanaMethodResponse> = runCatching {
        SolanaMethodResponse.SignMessage(signature)
    }

    private fun onSignTransaction(signature: String): Result<SolanaMethodResponse> = runCatching {
        SolanaMethodResponse.SignTransaction(signature)
    }

    /**
     * Expects a JSON array of strings: ["a","b"] yields a two-element list, while malformed JSON
     * yields a failed Result.
     */
    private fun onSignAllTransactions(signatures: String): Result<SolanaMethodResponse> = runCatching {
        SolanaMethodResponse.SignAllTransactions(
            json.decodeFromString(
                ListSerializer(String.serializer()),
                signatures
            )
        )
    }

    private fun onSignAndSendTransaction(txHash: String): Result<SolanaMethodResponse> = runCatching {
        SolanaMethodResponse.SignAndSendTransaction(txHash)
    }


    /**
     * @param caipChainId Chain ID in CAIP format, e.g. eip155:1
     * @param rpcUrl currently not used
     */
    override fun setDefaultChain(caipChainId: String, rpcUrl: String?) {
        if (isValidCaipIdFormat(caipChainId)) {
            defaultChainId = caipChainId
        } else {
            throw OKXConnectError.ChainIdFormatError("$caipChainId is not in the expected format eip155:<chainId>")
        }
    }

    private fun isValidCaipIdFormat(caipId: String): Boolean {
        // Only the shape is checked: "solana:mainnet" passes, while "solana", "a:b:c" and
        // "solana:" fail.
        val split = caipId.split(":")
        return split.size == 2 && split[0].isNotEmpty() && split[1].isNotEmpty()
    }

    override fun getDefaultChain(): String {
        // Falls back to an empty string when no default chain was ever available.
        return defaultChainId ?: ""
    }

    companion object {
        const val NAMESPACE_SOLANA = "solana"
    }
}
