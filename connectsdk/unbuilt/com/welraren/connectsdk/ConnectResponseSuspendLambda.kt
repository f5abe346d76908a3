/*
 * Handles the first message on a connect topic: it decodes the envelope, decrypts it, then decodes
 * a wallet event from the plain text. On "connect" it narrows the approved accounts to the
 * requested namespaces, stores a new SessionInfo on the manager's session manager, sets the state
 * flow to CONNECTED and calls onConnected. On "connect_error", or on any decode or decrypt
 * failure, it sets CONNECT_FAILURE and calls onError. Each of these outcomes clears
 * curConnectingTopic.
 */
package com.welraren.connectsdk

import android.util.Log
import com.welraren.connectsdk.connection.Data
import com.welraren.connectsdk.connection.FirstConnectMessage
import com.welraren.connectsdk.connection.OKConnectionState
import com.welraren.connectsdk.connection.OKXConnectException
import com.welraren.connectsdk.crypt.X25519KeyPair
import com.welraren.connectsdk.models.ConnectParams
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.models.wallet.WalletEvent
import com.welraren.connectsdk.session.SessionInfo

/**
 * Holds one connect attempt's key pair, request params and topic, plus the callbacks that report
 * its result.
 */
class ConnectResponseSuspendLambda(
    private val manager: OKXConnectManager,
    private val keyPair: X25519KeyPair,
    private val params: ConnectParams,
    private val topic: String,
    private val onConnected: (SessionInfo, List<Any>?) -> Unit,
    private val onError: (OKXConnectException) -> Unit,
) {


    /**
     * Returns true only for a "connect" or "connect_error" event; other methods and thrown
     * failures return false, though a failure still reports an error.
     */
    suspend fun handleData(data: Data): Boolean {
        return try {
            val firstConnectMessage =
                manager.json.decodeFromString(FirstConnectMessage.serializer(), data.message)
            // Uses this attempt's private key with the envelope's clientId, and that clientId
            // becomes the session's first field.
            val requestPlainText = manager.cryptoBox.decrypt(
                firstConnectMessage.message,
                keyPair.prvKey,
                firstConnectMessage.clientId
            )
            Log.i("OKXConnectManager", "Connection response decrypted")

            val json = manager.json
            val connectResponse =
                json.decodeFromString<WalletEvent>(requestPlainText)
            when (connectResponse.method) {
                "connect" -> {
                    // Cleared before the cast, so a cast failure leaves no connecting topic
                    // either.
                    manager.sessionManager.curConnectingTopic = null
                    // A "connect" event of another subtype throws ClassCastException, which the
                    // catch block treats as a failed attempt.
                    connectResponse as WalletEvent.ConnectSuccess
                    // Keeps only Accounts responses; chains become the required namespace's chains
                    // that the account also lists, so required [a, b] with chainIds [b, c] gives
                    // [b], and null if no namespace matches.
                    val accountAppList = connectResponse.payload?.responses?.filterIsInstance<Response.Accounts>()?.map { account ->
                        account.copy(
                            accounts = account.accounts.map { acc ->
                                // restore the account before matching it against the requested namespaces
                                val recoveredAccount = manager.recoverAccountFromId2Name(acc)
                                recoveredAccount.copy(
                                    chains = params.requiredNamespaces?.firstOrNull { it.namespace == recoveredAccount.namespace }?.chains
                                        ?.filter { recoveredAccount.chainIds.contains(it) },
                                    rpcMap = buildMap {
                                        // Optional rpcMap entries are added after required ones,
                                        // so they win on a duplicate key; an empty map becomes
                                        // null.
                                        params.requiredNamespaces?.firstOrNull { it.namespace == recoveredAccount.namespace }?.rpcMap?.let { putAll(it) }
                                        params.optionalNamespaces?.firstOrNull { it.namespace == recoveredAccount.namespace }?.rpcMap?.let { putAll(it) }
                                    }.takeIf { it.isNotEmpty() }
                                )
                            }
                        )
                    }
                    // Null when the payload or its responses are null.
                    val responses = accountAppList?.flatMap { it.connectRequestMethodResponses ?: emptyList() }
                    // Takes the wallet name from the first Accounts entry when one exists; only
                    // that entry's accounts go into the session.
                    val wallet = accountAppList?.firstOrNull()?.let { connectResponse.payload.wallet.copy(walletName = it.walletName) }
                        ?: connectResponse.payload.wallet
                    // success
                    manager.sessionManager.curSessionInfo = SessionInfo(
                        firstConnectMessage.clientId,
                        topic,
                        keyPair,
                        wallet,
                        accountAppList?.firstOrNull()?.accounts ?: emptyList(),
                        params.sessionConfig?.redirect ?: "none",
                        System.currentTimeMillis(),
                        lastSendRequestTimestamps = System.currentTimeMillis(),
                    )
                    // Set before onConnected runs, so observers of the flow see CONNECTED no later
                    // than the callback.
                    manager.connectionStateFlow.value =
                        OKConnectionState.CONNECTED
                    onConnected(
                        manager.sessionManager.curSessionInfo!!,
                        responses
                    )
                    return true
                }

                "connect_error" -> {
                    manager.sessionManager.curConnectingTopic = null
                    connectResponse as WalletEvent.ConnectError
                    // A missing error payload becomes an UNKNOWN exception, and onError receives a
                    // separately built one of the same type.
                    val exception = connectResponse.payload ?: OKXConnectException(OKXConnectException.ErrorType.UNKNOWN)
                    manager.connectionStateFlow.value =
                        OKConnectionState.CONNECT_FAILURE.setMessage(exception)
                    onError(connectResponse.payload ?: OKXConnectException(OKXConnectException.ErrorType.UNKNOWN))
                    return true
                }

                else -> {
                    // Other event methods leave the topic, session and state untouched.
                    return false
                }
            }
        } catch (e: Exception) {
            // The caller gets only a generic UNKNOWN error; the original exception is only logged.
            manager.sessionManager.curConnectingTopic = null
            val exception =
                OKXConnectException(
                    type = OKXConnectException.ErrorType.UNKNOWN,
                    msg = "Listen for ConnectResponse catch error"
                )
            manager.connectionStateFlow.value =
                OKConnectionState.CONNECT_FAILURE.setMessage(exception)
            onError(exception)
            Log.e("OKXConnectManager", "Failed to parse message", e)
            return false
        }
    }
}
