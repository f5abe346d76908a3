/*
 * Sends one dApp request over the current session and reports the outcome through the callback.
 * Invoking it registers the callback and deferred under a fresh id in the manager's pending map
 * and, if the connection is suspended, first waits for this topic's subscribe result. The chain
 * manager then either answers locally or the request is serialized, encrypted with the session
 * keys, published to the topic, the wallet app is opened, and the call suspends on the deferred.
 * Every path ends by cancelling the deferred in finally.
 */
package com.welraren.connectsdk

import android.util.Log
import com.welraren.connectsdk.chains.ProcessMethodResult
import com.welraren.connectsdk.connection.OKConnectionState
import com.welraren.connectsdk.models.DAppRequest
import com.welraren.connectsdk.models.RequestParamsMethod
import com.welraren.connectsdk.utils.JumpUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.encodeToString

internal class SendRequestContinuation(
    private val connectManager: OKXConnectManager,
    private val request: RequestParamsMethod,
    private val callback: (Result<Any?>) -> Unit,
    private val deferred: CompletableDeferred<Any?>
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The id counts up from the start time and is both the pendingRequests key and the
        // DAppRequest id, so the wallet's reply can be matched back to this entry.
        val requestTag = connectManager.nextRequestId.incrementAndGet().toString()
        // Store current request callback
        connectManager.pendingRequests[requestTag] =
            CachedRequestInfo(request.chainId, callback, deferred)
        try {
            Log.d(
                "OKXConnectManager",
                "Request job active: ${coroutineScope.coroutineContext[Job]?.isActive}"
            )
            val sessionInfo =
                connectManager.sessionManager.curSessionInfo ?: throw Exception("No active session")
            val topic = sessionInfo.topic

            // In the suspended state it waits for the first subscribe result for this topic.
            // Success moves the state back to CONNECTED. A failure, or a flow that completes with
            // no match, leaves the state as is, and sending still proceeds.
            if (connectManager.connectionStateFlow.value == OKConnectionState.CONNECTED_SUSPENDED) {
                val subscribeStateFlow =
                    connectManager.networkUtils.subscribeStateFlow
                val subscribeResult = subscribeStateFlow.filter { it.topic == topic }
                    .firstOrNull()
                if (subscribeResult != null && subscribeResult.isSuccess()) {
                    connectManager.connectionStateFlow.value = OKConnectionState.CONNECTED
                    Log.i("OKXConnectManager", "RestoreSession: Successfully subscribed to $topic")
                }
            }

            // Send encrypted request
            when (val processed = connectManager.chainManager.processMethod(
                request.method,
                request.chainId
            ).getOrThrow()) {
                is ProcessMethodResult.LocalResponse -> {
                    // A local response never contacts the wallet, so the pending entry is removed
                    // at once and the callback gets the response directly. A processing failure
                    // from getOrThrow above goes to the catch.
                    connectManager.pendingRequests.remove(requestTag)
                    callback(processed.response)
                }

                else -> {
                    // The wallet's reply is matched through this id. jsonObject is set only for
                    // ForwardToWallet and stays null for any other non-local result.
                    val dAppRequest = DAppRequest(
                        id = requestTag,
                        method = request.method.methodName.value,
                        chainId = connectManager.replaceName2Id(request.chainId),
                        redirect = request.redirect,
                        jsonObject = (processed as? ProcessMethodResult.ForwardToWallet)?.jsonObject
                    )

                    val messageJson =
                        connectManager.json.encodeToString(dAppRequest)

                    // Encryption uses the private key and client id of the same SessionInfo whose
                    // topic the message is published to.
                    val encryptedMessage = connectManager.cryptoBox.encrypt(
                        messageJson,
                        sessionInfo.keyPair.prvKey,
                        sessionInfo.clientId
                    )
                    // Split sending follows the wallet's reported capability; a failed publish
                    // throws here, so the app is not opened.
                    connectManager.networkUtils.publish(
                        topic = topic,
                        message = encryptedMessage,
                        fromDapp = true,
                        supportSplit = sessionInfo.walletInfo.isSupportSplitData
                    ).getOrThrow()
                    Log.d("OKXConnectManager", "Request sent successfully: $messageJson")
                    JumpUtils.jumpToOKXApp(
                        connectManager.context,
                        "okx://web3/wallet/connect"
                    )
                    // Suspends until the deferred is completed or cancelled; the value is
                    // discarded, so on this path the callback is never called from here.
                    deferred.await()
                }
            }
        } catch (e: Exception) {
            Log.e("OKXConnectManager", "Request failed", e)
            Log.e("OKXConnectManager", "Request exception type: ${e.javaClass.simpleName}", e)
            // Every failure removes the pending entry, so the map never keeps this id after an
            // error.
            connectManager.pendingRequests.remove(requestTag)
            // On the JVM, kotlinx's CancellationException is an alias of this type, so coroutine
            // cancellation, including a cancelled await, is reported as a user cancellation.
            if (e is CancellationException) {
                Log.i("OKXConnectManager", "Request cancelled by user")
                callback(Result.failure(OKXConnectError.RequestError("Request cancelled by user")))
            } else {
                Log.i("OKXConnectManager", "Request failed", e)
                callback(Result.failure(e))
            }
        } finally {
            // cancel() has no effect on an already completed deferred; otherwise it releases
            // anything still waiting on it, whether the request was answered locally, sent or
            // failed.
            deferred.cancel()
        }
    }
}
