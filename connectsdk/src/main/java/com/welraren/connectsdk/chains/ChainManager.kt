package com.welraren.connectsdk.chains

import android.util.Log
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.models.wallet.WalletResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Manager for blockchain handlers, internal implementation
 * Internal component not exposed to external users
 * Manages different types of blockchain handlers and routes requests to the appropriate handler based on chainId
 */
class ChainManager internal constructor(
    private val networkClient: OkHttpClient,
    private val json: Json,
    private val ioDispatcher: CoroutineContext
) {
    companion object {
        private const val TAG = "ChainManager"
    }

    @Volatile
    private var handlersSet = mutableSetOf<IChainHandler<out Method, out Method.Response, *, out Method.MethodName>>()

    /**
     * Initialize all supported chain handlers
     */
    fun initHandlers(accounts: List<Response.Accounts.Account>) {
        // Accounts whose namespace has no handler come back as null and are dropped without error.
        val handlers = accounts.mapNotNull { account ->
            initHandler(account)
        }

        // The new set replaces the old one whole: handlers from an earlier account list can no
        // longer be routed to, and a request routed meanwhile on another thread never sees it
        // empty.
        handlersSet = handlers.toMutableSet()
    }

    private fun initHandler(account: Response.Accounts.Account): IChainHandler<out Method, out Method.Response, *, out Method.MethodName>? {
        when (account.namespace) {
            "eip155" -> {
                return EvmChainHandler(
                    account = account,
                    responseListener = object : EthResponseListener {
                        // This listener does nothing, so the handler's responses reach callers
                        // only through the returned Result.
                        override fun onResponse(methodName: EthMethodName, response: Result<EthMethodResponse>) {
                            // Responses are not used here
                        }
                    },
                    json = json,
                    ioDispatcher = ioDispatcher,
                    networkClient = networkClient
                )
            }
            "solana" -> {
                return SolanaChainHandler(
                    account = account,
                    responseListener = object : SolanaResponseListener {
                        override fun onResponse(methodName: SolanaMethodName, response: Result<SolanaMethodResponse>) {
                            // Responses are not used here
                        }
                    },
                    json = json,
                    ioDispatcher = ioDispatcher,
                    networkClient = networkClient
                )
            }
        }

        return null // Unknown namespace
    }

    /**
     * Process request, route to appropriate handler by chainId
     * @param method Request method
     * @param chainId Chain ID
     * @return Request result
     */
    suspend fun processMethod(method: Method, chainId: String): Result<ProcessMethodResult> = withContext(ioDispatcher) {
        runCatching {
            val handler = getChainHandler(chainId)
            // getOrThrow turns a handler failure into an exception, so both it and a missing
            // handler end up as one failed Result.
            handler.processMethod(method, chainId).getOrThrow()
        }
    }

    /**
     * set default chain for a specific blockchain type
     * failures are ignored
     */
    fun setDefaultChain(chainId: String, rpcUrl: String?) {
        // find the handler that corresponds to this chain and call setDefaultChain directly
        runCatching {
            // A missing handler throws here and is swallowed, so a chainId with no handler is
            // silently ignored.
            val handler = getChainHandler(chainId)
            handler.setDefaultChain(chainId, rpcUrl)
        }
    }

    /**
     * Get default chain for the specified namespace
     * @param namespace Namespace name
     * @return Default chain ID for the namespace
     */
    fun getDefaultChain(namespace: String): String {
        // Unlike the other routing methods, this throws ChainHandlerNotFoundError to the caller
        // when no handler matches.
        val handler = findHandlerByNamespace(namespace)
        return handler.getDefaultChain()
    }

    /**
     * Process response, route to appropriate handler by chainId
     * @param data Response data
     * @param chainId Chain ID
     * @return Parsed response object
     */
    suspend fun processMethodResponse(data: WalletResponse, chainId: String): Result<Method.Response?> = withContext(ioDispatcher) {
        runCatching {
            when (data) {
                is WalletResponse.Success -> {
                    val handler = getChainHandler(chainId)

                    // This maps the wallet's method name to the handler's own method type before
                    // it parses the result.
                    val method = handler.resolveMethodName(data.method)

                    handler.processMethodResponse(method, data.result, chainId).getOrThrow()
                }
                is WalletResponse.Error -> {
                    // Error is already an exception, just throw it
                    throw data.error
                }
                is WalletResponse.NormalResponse -> {
                    Log.d(TAG, "Received normal response for method: ${data.method}")
                    // A normal response becomes a successful Result holding null, not a failure.
                    null // Return null, no parsing needed
                }
            }
        }.onFailure { error ->
            Log.e(TAG, "Failed to process method response", error)
        }
    }

    /**
     * Find appropriate handler based on chainId
     * @param chainId Chain ID
     * @return Handler that supports the chainId
     */
    fun getChainHandler(chainId: String): IChainHandler<Method, Method.Response, Method.ResponseListener<Method.MethodName, Result<Method.Response>>, Method.MethodName> {
        // Generic type arguments are erased at runtime, so this filter keeps every IChainHandler.
        // If two handlers list the same chainId, the first one added wins, which follows the order
        // of the accounts.
        @Suppress("UNCHECKED_CAST")
        return handlersSet.filterIsInstance<IChainHandler<Method, Method.Response, Method.ResponseListener<Method.MethodName, Result<Method.Response>>, Method.MethodName>>()
            .firstOrNull { it.supportedCaipChainIds.contains(chainId) }
            ?: throw OKXConnectError.ChainHandlerNotFoundError("Handler not found for chainId: $chainId")
    }

    /**
     * Find appropriate handler based on namespace
     * @param namespace Namespace name
     * @return Handler that supports the namespace
     */
    private fun findHandlerByNamespace(namespace: String): IChainHandler<Method, Method.Response, Method.ResponseListener<Method.MethodName, Result<Method.Response>>, Method.MethodName> {
        @Suppress("UNCHECKED_CAST")
        return handlersSet.filterIsInstance<IChainHandler<Method, Method.Response, Method.ResponseListener<Method.MethodName, Result<Method.Response>>, Method.MethodName>>()
            .firstOrNull { handler ->
                handler.supportedCaipChainIds.any {
                    // The trailing colon stops a namespace from matching a longer one that shares
                    // its prefix: "eip155" matches "eip155:1" but not "eip1550:1".
                    it.startsWith("$namespace:")
                }
            }
            ?: throw OKXConnectError.ChainHandlerNotFoundError("Handler not found for namespace: $namespace")
    }
}
