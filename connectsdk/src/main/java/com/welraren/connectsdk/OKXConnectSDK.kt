package com.welraren.connectsdk

import com.welraren.connectsdk.chains.Method
import com.welraren.connectsdk.connection.OKConnectionState
import com.welraren.connectsdk.connection.OKXConnectException
import com.welraren.connectsdk.models.ConnectParams
import com.welraren.connectsdk.models.RequestParamsMethod
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.session.SessionInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * Public entry point of the SDK, obtained from OKXConnectSDKFactory.create. State changes reach
 * callers two ways: connectionState always holds a current value, while listeners are told only
 * when the state changes. connect and request run asynchronously and return their Job so callers
 * can cancel or await them, and their results arrive only through the callbacks. disconnect,
 * setDefaultChain and the suspend and resume calls return nothing. Check isConnected before
 * calling request.
 */
interface OKXConnectSDK {

    /**
     * Current connection state as a [StateFlow].
     */
    val connectionState: StateFlow<OKConnectionState>

    /**
     * Connects the application to a wallet.
     *
     * The operation is performed asynchronously. Results are delivered via callbacks.
     * The [onSuccess] callback contains the established session and the wallet's accounts.
     * The [onError] callback contains an [OKXConnectException] if the connection fails.
     *
     * @param connectParams The connection parameters.
     * @param onSuccess The callback to be invoked on a successful connection.
     * @param onError The callback to be invoked on a connection failure.
     * @return Job
     */
    fun connect(
        connectParams: ConnectParams,
        onSuccess: (SessionInfo, List<Response.Accounts.ConnectRequestMethodResponse>?) -> Unit,
        onError: (OKXConnectException) -> Unit,
    ): Job

    /**
     * Disconnects the application from the currently connected wallet.
     */
    fun disconnect()

    /**
     * Sends a request to the connected wallet.
     *
     * Results are delivered to the callback.
     *
     * @param requestParams The request parameters.
     * @param callback The callback to be invoked with the `Result` of the request.
     */
    fun request(requestParams: RequestParamsMethod, callback: (Result<Method.Response>) -> Unit): Job

    /**
     * Sets the default chain ID and optionally a custom RPC URL.
     *
     * @param chainId The chain ID.
     * @param rpcUrl Optional custom RPC URL to be used for this chain.
     */
    fun setDefaultChain(chainId: String, rpcUrl: String? = null)

    /**
     * Retrieves the current default chain ID for a given namespace.
     *
     * @param namespace The namespace to query.
     * @return The default chain ID for the given [namespace].
     */
    fun getDefaultChain(namespace: String): String

    /**
     * Adds a [ConnectionStateListener] to receive connection state change updates.
     * @param listener The listener to add.
     */
    fun addConnectionStateListener(listener: ConnectionStateListener)

    /**
     * Removes a previously added [ConnectionStateListener].
     * @param listener The listener to remove.
     */
    fun removeConnectionStateListener(listener: ConnectionStateListener)

    /**
     * Returns `true` if the SDK has an existing connection.
     * @return `true` if connected, `false` otherwise.
     */
    fun isConnected(): Boolean

    /**
     * Tries to restore the existing session, if any.
     */
    fun restoreSessionIfExit()

    /**
     * Suspends the connection. Call [resumeConnection] to reconnect.
     */
    fun suspendConnection()

    /**
     * Resumes a suspended connection.
     */
    fun resumeConnection()
}
