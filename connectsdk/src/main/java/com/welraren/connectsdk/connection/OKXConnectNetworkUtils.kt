/*
 * Keeps one relay WebSocket logged in and turns its text frames into request and reply calls plus
 * pushed data. Each outgoing call gets a numeric id and waits in pendingCalls until
 * onSocketMessage completes the matching deferred, while pushes go on to incomingPushData and
 * disconnects to rpcDisconnectFlow. loginState is the gate: subscribe, publish and sendSessionInfo
 * first call awaitWsLoggedIn, which starts the socket and waits for login, run on OPEN, to set the
 * state. When a logged-in socket closes, loseLogin clears the subscriptions, and if the socket is
 * still wanted, reopen starts it again, after which login subscribes anew.
 */
package com.welraren.connectsdk.connection

import android.util.Log
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.cache.SplitMessageCacheManager
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.ERR_CODE_REPEATED_LOGIN
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.MAX_CHUNKED_MESSAGE_LENGTH
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.MAX_PROTOCOL_VER
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.MAX_RETRY_COUNT_FOR_SPLIT_MESSAGE
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.PING_INTERVAL_IN_SECONDS
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.RETRY_DELAY_MS_FOR_SPLIT_MESSAGE
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.SEND_INTERVAL_MS_FOR_SPLIT_MESSAGE
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.TIMEOUT_DELAY_IN_SECONDS
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig.TTL_IN_MILLIS
import com.welraren.connectsdk.connection.websocket.OKWsConnectionState
import com.welraren.connectsdk.connection.websocket.WebSocketConfig
import com.welraren.connectsdk.connection.websocket.WebSocketManager
import com.welraren.connectsdk.crypt.CryptoBox
import com.welraren.connectsdk.crypt.CryptoProvider
import com.welraren.connectsdk.crypt.JwtGenerator
import com.welraren.connectsdk.crypt.SecureStorage
import com.welraren.connectsdk.crypt.X25519KeyPair
import com.welraren.connectsdk.models.ConnectParams
import com.welraren.connectsdk.models.DAppConnectRequest
import com.welraren.connectsdk.models.DAppInfo
import com.welraren.connectsdk.models.Request
import com.welraren.connectsdk.models.SessionConfig
import com.welraren.connectsdk.session.SessionManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The client of the relay: one WebSocket (WebSocketManager) on which it logs in with a signed
 * JWT, subscribes to topics, publishes messages and receives what others publish on them.
 */
internal class OKXConnectNetworkUtils(
    secureStorage: SecureStorage,
    private val cryptoBox: CryptoBox,
    private val jwtGenerator: JwtGenerator,
    private val sessionManager: SessionManager,
    private val cryptoProvider: CryptoProvider,
    private val splitMessageCacheManager: SplitMessageCacheManager,
    private val ioDispatcher: CoroutineContext,
    private val json: Json,
    private val scope: CoroutineScope,
) {
    /** Every message pushed on a subscribed topic, split packages already joined. */
    val incomingPushData = Channel<Data>(Channel.UNLIMITED)

    /**
     * The extra buffer lets tryEmit in onSocketMessage succeed without suspending while up to
     * BUFFER_SIZE items wait for slow collectors. When that buffer is full, tryEmit returns false
     * and the disconnect is lost. With no collectors at all, it is dropped, since there is no
     * replay.
     */
    private val disconnects = MutableSharedFlow<DisconnectedTopic>(extraBufferCapacity = BUFFER_SIZE)

    /** The relay's disconnect pushes. */
    val rpcDisconnectFlow: SharedFlow<DisconnectedTopic> = disconnects.asSharedFlow()

    /** Results of the subscriptions made since the current login; cleared when the socket goes. */
    private val subscribeStates = MutableSharedFlow<SubscribeState>(replay = BUFFER_SIZE)

    /**
     * The subscribe results after a login. Collecting it starts the socket if needed; when no
     * login comes within the timeout, it ends with no value, so no collector waits for ever.
     */
    val subscribeStateFlow: Flow<SubscribeState> = flow {
        // emitAll on a SharedFlow never completes, so a collector that gets in keeps receiving
        // until it is cancelled. The replay hands it the results emitted before it began
        // collecting.
        if (awaitWsLoggedIn()) emitAll(subscribeStates)
    }

    /** null while a login is under way, true once logged in, false otherwise. */
    private val loginState = MutableStateFlow<Boolean?>(false)

    /** Whether the socket is meant to be up, so that a dropped socket is opened again. */
    @Volatile
    private var wanted = false

    /**
     * Read by subscribe to skip repeats, and cleared by loseLogin.
     */
    private val subscribedTopics = ConcurrentHashMap.newKeySet<String>()
    /**
     * call adds and removes each entry, and onSocketMessage completes it when the reply with that
     * id arrives.
     */
    private val pendingCalls = ConcurrentHashMap<String, CompletableDeferred<RpcResponse>>()
    /**
     * Seeded from the clock and incremented before each use, so the first id is the start time
     * plus one and later ids never repeat within this instance.
     */
    private val nextCallId = AtomicLong(System.currentTimeMillis())

    /**
     * Built in the constructor, so relayUrls is read once. A later change to the system property
     * does not affect this instance.
     */
    private val webSocketManager = WebSocketManager(
        secureStorage,
        WebSocketConfig(
            urls = relayUrls(),
            pingInterval = TimeUnit.SECONDS.toMillis(PING_INTERVAL_IN_SECONDS),
        ),
        stateCallback = ::onSocketState,
        messageCallback = ::onSocketMessage,
    )

    /** True once logged in; false when no login came within TIMEOUT_DELAY_IN_SECONDS. */
    suspend fun awaitWsLoggedIn(): Boolean {
        // The fast path starts nothing and does not wait.
        if (loginState.value == true) return true
        // When the manager is already started, this only sets wanted, and the wait below watches
        // the login that is already under way.
        startWebSocket()
        return withTimeoutOrNull(TimeUnit.SECONDS.toMillis(TIMEOUT_DELAY_IN_SECONDS)) {
            // Waits for null to become true or false. A login that fails sets false, which returns
            // false at once instead of waiting out the timeout.
            loginState.first { it != null }
        } == true
    }

    fun startWebSocket() {
        // Set outside the lock and even when the socket already runs, so a later drop of a
        // logged-in socket schedules reopen.
        wanted = true
        // Makes the started check and start one step, so concurrent calls open one socket and only
        // the first resets loginState to null.
        synchronized(webSocketManager) {
            if (!webSocketManager.started) {
                loginState.value = null
                webSocketManager.start()
            }
        }
    }

    fun stopWebSocket() {
        // Cleared before the socket stops. loseLogin also sets loginState to false first, so the
        // CLOSED state that follows takes the not-logged-in branch and schedules no reopen.
        wanted = false
        loseLogin()
        webSocketManager.stop()
    }

    /** Without [force], a topic already subscribed since the last login is not asked again. */
    suspend fun subscribe(topic: String, force: Boolean): Result<Unit> {
        // This shortcut emits no SubscribeState, unlike both other paths.
        if (!force && topic in subscribedTopics) return Result.success(Unit)
        // A login failure is still reported, so collectors already on subscribeStates see this
        // topic as failed.
        if (!awaitWsLoggedIn()) return report(topic, Result.failure(OKXConnectError.WebsocketConnectionError()))
        return subscribeOnSocket(topic, force)
    }

    private suspend fun subscribeOnSocket(topic: String, force: Boolean): Result<Unit> = report(topic, runCatching {
        val params = buildJsonObject {
            put("topic", topic)
            put("force", force)
        }
        // Only a Success reply with result true counts. A relay Error, false, a send failure or a
        // timeout all end as a failed Result, and report then emits false.
        if (!isTrue(call(METHOD_SUBSCRIBE, params))) {
            throw OKXConnectError.ConnectionUnknownError("Failed to subscribe $topic")
        }
        // Recorded only after the relay confirms, so a failed attempt is retried by the next
        // subscribe even without force.
        subscribedTopics += topic
    })

    private suspend fun report(topic: String, result: Result<Unit>): Result<Unit> {
        subscribeStates.emit(SubscribeState(topic, result.isSuccess))
        return result
    }

    /**
     * The topic leaves the local set even when not logged in.
     */
    suspend fun unsubscribe(topic: String): Result<Unit> = runCatching {
        subscribedTopics -= topic
        // The relay's answer is not checked. Only a send error or a timeout fails the Result.
        if (loginState.value == true) call(METHOD_UNSUBSCRIBE, buildJsonObject { put("topic", topic) })
    }

    /**
     * Publishes [message] from the current session. To a wallet that takes split data
     * ([isPushMessage]) a message over MAX_CHUNKED_MESSAGE_LENGTH goes as packages.
     */
    suspend fun publish(
        topic: String,
        message: String,
        tagEnable: Boolean,
        isPushMessage: Boolean,
        ttl: Long = TTL_IN_MILLIS,
    ): Result<Unit> = runCatching {
        // Throws inside runCatching, so the caller gets a failed Result rather than an exception.
        if (!awaitWsLoggedIn()) throw OKXConnectError.WebsocketConnectionError()
        val clientId = sessionManager.curSessionInfo?.keyPair?.pubKey.orEmpty()
        val text = json.encodeToString(FirstConnectMessage.serializer(), FirstConnectMessage(clientId, message))
        // The length checked is that of the wrapped FirstConnectMessage JSON, not of message.
        // Without isPushMessage, text of any length goes out in one publish.
        if (isPushMessage && text.length > MAX_CHUNKED_MESSAGE_LENGTH) {
            publishSplit(topic, text, tagEnable, ttl)
        } else {
            publishOnce(topic, text, tagEnable, ttl)
        }
    }

    /** Publishes the connect request that the wallet fetches once the deep link opens it. */
    suspend fun sendSessionInfo(
        topic: String,
        keyPair: X25519KeyPair,
        dappInfo: DAppInfo,
        connectParams: ConnectParams,
    ): Result<Unit> = runCatching {
        if (!awaitWsLoggedIn()) throw OKXConnectError.WebsocketConnectionError()
        val request = DAppConnectRequest(
            protocolVer = MAX_PROTOCOL_VER,
            topic = topic,
            clientId = keyPair.pubKey,
            dAppInfo = dappInfo,
            requestId = System.currentTimeMillis().toString(),
            requests = setOf(
                Request.RequestAccounts(
                    name = REQUEST_ACCOUNTS,
                    requiredNamespaces = connectParams.requiredNamespaces,
                    optionalNamespaces = connectParams.optionalNamespaces,
                    connectRequestMethods = connectParams.connectRequestMethods,
                )
            ),
            redirect = connectParams.sessionConfig?.redirect ?: SessionConfig.REDIRECT_NONE,
            newProtocolVersion = MAX_PROTOCOL_VER,
        )
        // Always sent whole, with tag off and the default TTL, whatever its size.
        publishOnce(topic, json.encodeToString(DAppConnectRequest.serializer(), request), false, TTL_IN_MILLIS)
    }

    private suspend fun publishSplit(topic: String, text: String, tagEnable: Boolean, ttl: Long) {
        // Each part leaves SPLIT_ENVELOPE_RESERVE chars for the SplitMessage JSON around it. For
        // example, with a limit of 3000, a 4500-char text gives parts of 2000, 2000 and 500. A
        // limit of 1000 or less makes chunked throw.
        val parts = text.chunked(MAX_CHUNKED_MESSAGE_LENGTH - SPLIT_ENVELOPE_RESERVE)
        // A new id for each message lets the receiver group its packages.
        val groupId = UUID.randomUUID().toString()
        val cache = SplitMessageCache(
            topic = topic,
            packageGroupId = groupId,
            totalCount = parts.size,
            packages = parts.mapIndexed { index, part ->
                json.encodeToString(SplitMessage.serializer(), SplitMessage(groupId, index, parts.size, part))
            },
        )
        // Packages go out one at a time in index order. The first one that fails every attempt
        // throws, and the packages after it are not sent.
        cache.packages.forEach { item ->
            sendPackageWithRetry(cache.topic, item, tagEnable, ttl)
            // The pause follows every package, the last one included.
            delay(SEND_INTERVAL_MS_FOR_SPLIT_MESSAGE)
        }
    }

    private suspend fun sendPackageWithRetry(topic: String, item: String, tagEnable: Boolean, ttl: Long) {
        var failure: Throwable? = null
        // With a retry count of 2 there are up to three publishes, each attempt after the first
        // preceded by the retry delay.
        repeat(MAX_RETRY_COUNT_FOR_SPLIT_MESSAGE + 1) { attempt ->
            if (attempt > 0) delay(RETRY_DELAY_MS_FOR_SPLIT_MESSAGE)
            // A success returns from the whole function through the non-local return. A failure is
            // kept and the loop tries again.
            failure = runCatching { publishOnce(topic, item, tagEnable, ttl) }.exceptionOrNull() ?: return
        }
        throw failure ?: OKXConnectError.WebsocketSendFailedError()
    }

    private suspend fun publishOnce(topic: String, text: String, tagEnable: Boolean, ttl: Long) {
        val params = buildJsonObject {
            put("topic", topic)
            put("message", text)
            put("ttl", ttl)
            put("tag", tagEnable)
        }
        // A relay Error and a false result alike become WebsocketSendFailedError.
        if (!isTrue(call(METHOD_PUBLISH, params))) throw OKXConnectError.WebsocketSendFailedError()
    }

    private suspend fun call(method: String, params: JsonObject): RpcResponse {
        val message = RpcMessage(id = nextCallId.incrementAndGet().toString(), method = method, params = params)
        val answer = CompletableDeferred<RpcResponse>()
        // Registered before sending, so a reply that arrives right after the send still finds its
        // deferred.
        pendingCalls[message.id] = answer
        try {
            withContext(ioDispatcher) {
                // A failed send throws out of call, and the finally block still removes the entry.
                webSocketManager.send(json.encodeToString(RpcMessage.serializer(), message)).getOrThrow()
            }
            // A reply that arrives after the timeout finds no entry and is ignored by
            // onSocketMessage.
            return withTimeoutOrNull(TimeUnit.SECONDS.toMillis(TIMEOUT_DELAY_IN_SECONDS)) { answer.await() }
                ?: throw OKXConnectError.WebsocketTimeoutError()
        } finally {
            // Runs on every exit, cancellation included, so entries do not pile up.
            pendingCalls.remove(message.id)
        }
    }

    /**
     * Only a Success reply carrying true gives true.
     */
    private fun isTrue(response: RpcResponse): Boolean =
        response.fold(onSuccess = { it.result }, onError = { false }, onOtherResponse = { false })

    private fun onSocketState(state: OKWsConnectionState) {
        when (state) {
            // Launched because login suspends while it waits for replies.
            OKWsConnectionState.OPEN -> scope.launch { login() }
            OKWsConnectionState.CLOSED, OKWsConnectionState.FAILURE -> {
                // Only the loss of a logged-in socket clears the state and may reopen it.
                if (loginState.value == true) {
                    // The socket that was logged in is gone: open a new one if it is still wanted.
                    loseLogin()
                    if (wanted) scope.launch { reopen() }
                } else if (!webSocketManager.started) {
                    loginState.value = false
                }
            }
        }
    }

    private suspend fun reopen() {
        delay(REOPEN_DELAY_MS)
        // Checked again after the delay, so a stopWebSocket call made meanwhile cancels the
        // reopen.
        if (!wanted) return
        startWebSocket()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun loseLogin() {
        loginState.value = false
        subscribedTopics.clear()
        // A collector after the next login then sees none of the old socket's results.
        subscribeStates.resetReplayCache()
    }

    /** Logs in on a new socket and subscribes again to the session's and the connecting topic. */
    private suspend fun login() {
        // Reuses the stored JWT key pair. Only when none is stored is a new pair generated and
        // stored, and if generation returns null, loggedIn is false without any call.
        val keyPair = cryptoProvider.webSocketJwtKeypair
            ?: cryptoBox.generateWebSocketJwtKeyPair()?.also { cryptoProvider.updateWebSocketJwtKeyPair(it) }
        val loggedIn = keyPair != null && runCatching {
            // A fresh JWT is made and stored on each login, before it is sent.
            val jwt = jwtGenerator.generate(keyPair)
            cryptoProvider.updateWebSocketJwt(jwt)
            // The relay's repeated-login error code also counts as logged in.
            call(METHOD_LOGIN, buildJsonObject { put("token", jwt) }).fold(
                onSuccess = { it.result },
                onError = { it.error.code == ERR_CODE_REPEATED_LOGIN },
                onOtherResponse = { false },
            )
        }.onFailure { Log.e(TAG, "Login failed", it) }.getOrDefault(false)
        // subscribeOnSocket is used instead of subscribe because awaitWsLoggedIn would still see
        // null and wait out its timeout. distinct avoids a second subscription when the connecting
        // topic equals the session topic.
        if (loggedIn) {
            // Subscribed before the login is announced, so nothing is published on the new socket
            // before the topics are heard again.
            listOfNotNull(sessionManager.curSessionInfo?.topic, sessionManager.curConnectingTopic)
                .distinct()
                .forEach { subscribeOnSocket(it, force = true) }
        }
        // Set last, so waiters resume only after the resubscriptions. A failed subscription does
        // not stop the login from counting.
        loginState.value = loggedIn
    }

    private fun onSocketMessage(text: String) {
        // An unreadable frame is only logged. A call waiting on it is not completed and runs into
        // its timeout.
        val response = runCatching { json.decodeFromString(RpcResponse.serializer(), text) }
            .getOrElse {
                Log.e(TAG, "Unreadable relay message: $text", it)
                return
            }
        // Only a non-null result of receive reaches incomingPushData. Replies with no pending
        // entry, and errors without an id, complete nothing.
        when (response) {
            is RpcResponse.Push -> splitMessageCacheManager.receive(response.params)?.let { incomingPushData.trySend(it) }
            is RpcResponse.Disconnect -> disconnects.tryEmit(response.params)
            is RpcResponse.Success -> pendingCalls[response.id]?.complete(response)
            is RpcResponse.Error -> response.id?.let { pendingCalls[it] }?.complete(response)
            is RpcResponse.FetchSuccess -> pendingCalls[response.id]?.complete(response)
        }
    }

    private companion object {
        const val TAG = "OKXConnectNetworkUtils"
        const val METHOD_LOGIN = "login"
        const val METHOD_SUBSCRIBE = "subscribe"
        const val METHOD_UNSUBSCRIBE = "unsubscribe"
        const val METHOD_PUBLISH = "publish"
        const val REQUEST_ACCOUNTS = "requestAccounts"
        /**
         * Sets the replay of subscribeStates and the extra buffer of disconnects.
         */
        const val BUFFER_SIZE = 16
        const val SPLIT_ENVELOPE_RESERVE = 1000
        /**
         * The pause before reopen, in milliseconds.
         */
        const val REOPEN_DELAY_MS = 500L

        /** A comma-separated list of relay URLs that replaces OKXConnectNetworkConfig.WS_URLS. */
        const val RELAY_URLS_PROPERTY = "connectsdk.relay.urls"

        /**
         * Splits on commas, trims, and drops blanks, so " a, ,b" gives a and b. A property that is
         * set but yields no URLs, such as ",", gives an empty list instead of the defaults.
         */
        fun relayUrls(): List<String> =
            System.getProperty(RELAY_URLS_PROPERTY)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: OKXConnectNetworkConfig.WS_URLS
    }
}
