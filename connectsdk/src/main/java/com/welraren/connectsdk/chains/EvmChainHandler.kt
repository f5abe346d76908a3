/*
 * Handles Ethereum-style wallet requests for one connected account and decides for each method
 * whether to answer it locally, call a JSON-RPC endpoint, or hand it to the wallet. processMethod
 * routes each EthMethod: account, chain-id and known-chain switch requests are answered through
 * processMethodResponse, RPC methods go to the RpcProvider for their chain, and every other method
 * is encoded and returned as ForwardToWallet. processMethodResponse turns wallet or local data
 * into a typed response, passes it to responseListener and then returns it. defaultChainId and
 * rpcProviders are mutable state shared by the switch handler, setDefaultChain, onChainId and
 * onRpcRequest.
 */
package com.welraren.connectsdk.chains

import android.util.Log
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.models.wallet.Response
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import okhttp3.OkHttpClient
import kotlin.coroutines.CoroutineContext

class EvmChainHandler(
    override val account: Response.Accounts.Account,
    override val responseListener: EthResponseListener,
    internal val json: Json,
    private val ioDispatcher: CoroutineContext,
    private val networkClient: OkHttpClient,
) : IChainHandler<EthMethod, EthMethodResponse, EthResponseListener, EthMethodName> {

    /**
     * Holds one provider per CAIP chain id. It is filled from the account's rpcMap at construction
     * and replaced by setDefaultChain when a new URL is given. onRpcRequest fails with
     * RPCProviderNotFoundError for any chain with no entry.
     */
    private val rpcProviders = mutableMapOf<String, RpcProvider>()
    /**
     * These methods are answered by the handler itself, so they are added to supportedMethods even
     * when the account's own method list leaves them out.
     */
    private val locallySupportedMethods = setOf(
        EthMethodName.RequestAccounts,
        EthMethodName.ChainId,
        EthMethodName.WalletSwitchEthereumChain
    )

    override val supportedCaipAccounts: Set<String> = account.addresses.toSet()
    /**
     * The final toSet collapses methods that appear both in the wallet's list and in the local
     * set.
     */
    override val supportedMethods: Set<EthMethodName> =
        (account.methods.map { EthMethodName.fromValue(it) } + locallySupportedMethods).toSet()

    /**
     * Starts as the first supported chain, or null when there is none; in that case onChainId
     * fails and getDefaultChain returns an empty string.
     */
    private var defaultChainId: String? = supportedCaipChainIds.firstOrNull()

    init {
        account.rpcMap?.forEach { (chainId, rpcUrl) ->
            rpcProviders[chainId] = RpcProvider(
                RpcProvider.RpcConfig(rpcUrl),
                networkClient,
                json,
                ioDispatcher
            )
        }
    }

    private fun getRpcProvider(chainId: String): RpcProvider {
        return rpcProviders[chainId]
            ?: throw OKXConnectError.RPCProviderNotFoundError("No RPC provider available for chainId: $chainId")
    }

    override suspend fun processMethod(
        method: EthMethod,
        caipChainId: String
    ): Result<ProcessMethodResult> = withContext(ioDispatcher) {
        // Exceptions thrown by validation or encoding come back as a failed Result instead of
        // escaping to the caller.
        runCatching {
            when (method) {
                is EthMethod.RequestAccounts -> {
                    // RequestAccounts passes caipChainId as its data, and onRequestAccounts looks
                    // up the account on that chain; ChainId ignores the data and answers from
                    // defaultChainId.
                    validateRequest(caipChainId, method)
                    ProcessMethodResult.LocalResponse(
                        processMethodResponse(
                            method.methodName,
                            caipChainId,
                            caipChainId
                        )
                    )
                }

                is EthMethod.ChainId -> {
                    validateRequest(caipChainId, method)
                    ProcessMethodResult.LocalResponse(
                        processMethodResponse(
                            method.methodName,
                            caipChainId,
                            caipChainId
                        )
                    )
                }

                is EthMethod.WalletSwitchEthereumChain -> {
                    validateRequest(caipChainId, method)
                    // For example, chainId "0x89" becomes "eip155:137". If that chain is
                    // supported, the hex value goes to onWalletSwitchEthereumChain, which updates
                    // defaultChainId. Otherwise the wallet itself must perform the switch.
                    if (supportedCaipChainIds.contains(caipChainIdFromHex(method.chainId))) {
                        ProcessMethodResult.LocalResponse(
                            processMethodResponse(
                                method.methodName,
                                method.chainId,
                                caipChainId
                            )
                        )
                    } else {
                        ProcessMethodResult.ForwardToWallet(encodeMethodToJsonObject(json, method))
                    }
                }

                is EthMethod.EvmRPCMethod -> {
                    // RPC methods skip validateRequest. Their params are serialized to a JSON
                    // string so that onRpcRequest can decode them back into a JsonArray.
                    val data = json.encodeToString(method.params)
                    ProcessMethodResult.LocalResponse(
                        processMethodResponse(
                            method.methodName,
                            data,
                            caipChainId
                        )
                    )
                }

                else -> {
                    validateRequest(caipChainId, method)
                    ProcessMethodResult.ForwardToWallet(encodeMethodToJsonObject(json, method))
                }
            }
        }
    }

    override suspend fun processMethodResponse(
        methodName: EthMethodName,
        data: String,
        caipChainId: String
    ): Result<Method.Response> = withContext(ioDispatcher) {
        val result = when (methodName) {
            is EthMethodName.WalletAddEthereumChain -> onWalletAddEthereumChain(data)
            is EthMethodName.WalletSwitchEthereumChain -> onWalletSwitchEthereumChain(data)
            is EthMethodName.WalletWatchAsset -> onWalletWatchAsset(data)
            is EthMethodName.RequestAccounts -> onRequestAccounts(data)
            is EthMethodName.ChainId -> onChainId()
            is EthMethodName.PersonalSign -> onPersonalSign(data)
            is EthMethodName.SignTypedDataV4 -> onSignTypedDataV4(data)
            is EthMethodName.SendTransaction -> onSendTransaction(data)
            is EthMethodName.RPCRequest -> onRpcRequest(methodName.value, data, caipChainId)
        }
        // The listener receives every result, failures included, before the caller does.
        responseListener.onResponse(methodName, result)
        return@withContext result
    }

    private fun onWalletAddEthereumChain(data: String): Result<EthMethodResponse> = runCatching {
        EthMethodResponse.WalletAddEthereumChain(data).also {
            // The response is built first and checked afterwards. A value such as "eip155:1:0xabc"
            // passes, while another namespace or a missing address throws and becomes a failure.
            if (!isValidCaipAccountFormat(data)) {
                throw OKXConnectError.ChainAccountFormatError("$data is not in the expected format $NAMESPACE_EVM:<chainId>:<address>")
            }
        }
    }

    private fun onWalletSwitchEthereumChain(data: String): Result<EthMethodResponse> =
        runCatching {
            // Non-hex input or a value above Int.MAX_VALUE throws inside runCatching and comes
            // back as a failure.
            val caipChainId = caipChainIdFromHex(data)
            EthMethodResponse.WalletSwitchEthereumChain(Unit).also {
                if (!isValidCaipIdFormat(caipChainId)) {
                    throw OKXConnectError.ChainIdFormatError("$caipChainId is not in the expected format $NAMESPACE_EVM:<chainId>")
                }
                // Only reached after the format check, so an invalid id never replaces the current
                // default.
                defaultChainId = caipChainId
            }
        }

    private fun onWalletWatchAsset(data: String): Result<EthMethodResponse> = runCatching {
        // toBooleanStrict accepts only the exact strings "true" or "false"; any other value
        // becomes a failure.
        EthMethodResponse.WalletWatchAsset(data.toBooleanStrict())
    }

    private fun onRequestAccounts(data: String): Result<EthMethodResponse> = runCatching {
        // Picks the first account of chain data, e.g. "eip155:1" matches "eip155:1:0xabc" and not
        // "eip155:137:0xabc".
        val caipAccount = supportedCaipAccounts.find { it.startsWith("$data:") }
            ?: throw OKXConnectError.ChainNotSupportError("$data is not supported")
        // A null address from the matched account is reported as a ChainAddressNotExitError
        // failure.
        val address = getAddressFromCaipAccount(caipAccount)
            ?: throw OKXConnectError.ChainAddressNotExitError("Address does not exist for $data")
        EthMethodResponse.RequestAccounts(listOf(address))
    }

    private fun onChainId(): Result<EthMethodResponse> = runCatching {
        val caipChainId = defaultChainId
            ?: throw OKXConnectError.ChainIdNotExitError()
        // Returns the decimal chain reference, so "eip155:137" yields "137" rather than a hex
        // value.
        EthMethodResponse.ChainId(caipChainId.split(":", limit = 3)[1])
    }

    /**
     * Signatures and transaction data from the wallet are passed through unchanged.
     */
    private fun onPersonalSign(data: String): Result<EthMethodResponse> = runCatching {
        EthMethodResponse.PersonalSign(data)
    }

    private fun onSignTypedDataV4(data: String): Result<EthMethodResponse> = runCatching {
        EthMethodResponse.SignTypedDataV4(data)
    }

    private fun onSendTransaction(data: String): Result<EthMethodResponse> = runCatching {
        EthMethodResponse.SendTransaction(data)
    }

    private suspend fun onRpcRequest(
        method: String,
        data: String,
        caipChainId: String
    ): Result<EthMethodResponse> = runCatching {
        // Data that is not a JSON array is sent as empty params rather than causing a failure.
        val params = try {
            json.decodeFromString<JsonArray>(data)
        } catch (e: Exception) {
            JsonArray(emptyList())
        }
        val rpcProvider = getRpcProvider(caipChainId)
        Log.d(
            "EvmChainHandler",
            "RPC Request: method=$method, data=$data, caipChainId=$caipChainId, url = ${rpcProvider.getRpcConfig().url}"
        )
        // getOrThrow turns a provider failure into an exception, which the enclosing runCatching
        // catches and returns as a failed Result.
        val result = rpcProvider.call(method, params).getOrThrow()
        Log.d("EvmChainHandler", "RPC Response : result=$result")
        EthMethodResponse.EvmRpcResponse(result)
    }


    override fun getDefaultChain(): String = defaultChainId.orEmpty()

    /**
     * The id is validated before anything changes, so an invalid id leaves both the default chain
     * and the providers as they were.
     */
    override fun setDefaultChain(caipChainId: String, rpcUrl: String?) {
        if (isValidCaipIdFormat(caipChainId)) {
            defaultChainId = caipChainId
            rpcUrl?.let { url ->
                val currentRpcProvider = rpcProviders[caipChainId]
                // The provider is rebuilt only when no provider exists for the chain or its URL
                // differs; a null rpcUrl keeps any existing provider.
                if (currentRpcProvider?.getRpcConfig()?.url != url) {
                    rpcProviders[caipChainId] = RpcProvider(
                        RpcProvider.RpcConfig(url),
                        networkClient,
                        json,
                        ioDispatcher
                    )
                }
            }
        } else {
            throw OKXConnectError.ChainIdFormatError("$caipChainId is not in the expected format $NAMESPACE_EVM:<chainId>")
        }
    }

    private fun isValidCaipAccountFormat(caipAccount: String): Boolean {
        // Only the namespace of the account's chain part and the presence of an address are
        // checked.
        val parts = getCaipChainidFromCaipAccount(caipAccount)?.split(":") ?: return false
        val namespace = parts.firstOrNull() ?: return false
        return namespace == NAMESPACE_EVM && getAddressFromCaipAccount(caipAccount) != null
    }

    private fun isValidCaipIdFormat(caipId: String): Boolean {
        val parts = caipId.split(":")
        // Example: "eip155:1" passes, while "eip155:", "eip155:1:0xabc" and "cosmos:1" all fail.
        return parts.size == 2 && parts[0] == NAMESPACE_EVM && parts[1].isNotEmpty()
    }

    companion object {
        const val NAMESPACE_EVM = "eip155"

        /** Converts a hex chain id to a CAIP id, e.g. "0x89" becomes "eip155:137". */
        fun caipChainIdFromHex(chainIdInHex: String): String =
            "$NAMESPACE_EVM:${chainIdInHex.removePrefix("0x").toInt(16)}"
    }
}
