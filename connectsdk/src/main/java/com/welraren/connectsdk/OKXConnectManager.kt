/*
 * Runs the dApp side of a wallet connection over a relay: connect() makes a topic and session key
 * pair, subscribes, sends the session info, opens the wallet app by deep link, then waits on
 * connectDataFlow for the wallet's encrypted reply and stores the SessionInfo. Incoming push data
 * goes through onHandleIncomingData. Before a session exists it feeds the connect handshake;
 * afterwards it is decrypted and either ends the session or goes to requestResultFlow for
 * WebSocketResponseCollector. request() files each call in pendingRequests, publishes it encrypted
 * and waits on its CompletableDeferred. The collectors are started from init on a Main-dispatched
 * SupervisorJob scope. Shared state is the session and connecting topic in sessionManager,
 * _connectionState, and currentDisconnectJob, which makes disconnects run one after another.
 */
package com.welraren.connectsdk

import android.content.Context
import android.util.Log
import com.welraren.connectsdk.chains.ChainManager
import com.welraren.connectsdk.chains.Method
import com.welraren.connectsdk.chains.OKXConnectChainConstants
import com.welraren.connectsdk.chains.ProcessMethodResult
import com.welraren.connectsdk.connection.Data
import com.welraren.connectsdk.connection.FirstConnectMessage
import com.welraren.connectsdk.connection.OKConnectionState
import com.welraren.connectsdk.connection.OKXConnectException
import com.welraren.connectsdk.connection.OKXConnectNetworkConfig
import com.welraren.connectsdk.connection.OKXConnectNetworkUtils
import com.welraren.connectsdk.crypt.CryptoBox
import com.welraren.connectsdk.crypt.X25519KeyPair
import com.welraren.connectsdk.di.SDKDependencies
import com.welraren.connectsdk.models.ConnectParams
import com.welraren.connectsdk.models.DAppInfo
import com.welraren.connectsdk.models.DAppRequest
import com.welraren.connectsdk.models.RequestParamsMethod
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.models.wallet.WalletEvent
import com.welraren.connectsdk.models.wallet.WalletResponse
import com.welraren.connectsdk.session.SessionInfo
import com.welraren.connectsdk.session.SessionManager
import com.welraren.connectsdk.utils.JumpUtils
import com.welraren.connectsdk.utils.TopicGenerator
import com.welraren.connectsdk.utils.isNotNullOrEmptyOrBlank
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Built only through create(). With SupervisorJob in the default scope, a failure in one launched
 * collector or request does not cancel the other children of the scope.
 */
class OKXConnectManager private constructor(
    private val dependencies: SDKDependencies,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) : OKXConnectSDK, ConnectWebSocketController {

    /**
     * Number of days passed to sessionManager.checkSessionExpired when the manager starts.
     */
    private val sessionExpiryInDays = 7

    /**
     * Internal and mutable so code in this module can set states; StateFlow keeps only the latest
     * value and skips equal ones.
     */
    internal val _connectionState = MutableStateFlow(OKConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<OKConnectionState> = _connectionState.asStateFlow()

    /**
     * No replay and no buffer, so emit suspends until every current collector takes the value. A
     * connect reply emitted while nothing collects is lost. listenForConnectResponse is the
     * collector.
     */
    private val connectDataFlow = MutableSharedFlow<Data>()

    /**
     * Decrypted wallet messages other than disconnect; collected for the manager's whole lifetime
     * by collectWebSocketResponses.
     */
    private val requestResultFlow = MutableSharedFlow<WalletResponse>()

    // Define listener list
    internal val connectionStateListeners = mutableListOf<ConnectionStateListener>()

    // Use injected dependencies
    private val context: Context = dependencies.context
    private val config: ConnectSDKConfig = dependencies.config
    private val dappInfo: DAppInfo = dependencies.dappInfo
    private val cryptoBox: CryptoBox = dependencies.cryptoBox
    internal val sessionManager: SessionManager = dependencies.sessionManager
    private val networkUtils: OKXConnectNetworkUtils = dependencies.networkUtils
    private val json: Json = dependencies.json
    internal val chainManager: ChainManager = dependencies.chainManager

    /**
     * requestId string to the callback and deferred of a request that is still open; concurrent
     * map because entries are added and removed from several coroutines.
     */
    internal val pendingRequests = ConcurrentHashMap<String, CachedRequestInfo>()
    /**
     * Seeded with the creation time in millis and only incremented, so each request id is unique
     * within this manager.
     */
    internal val nextRequestId = AtomicLong(System.currentTimeMillis())
    /**
     * Non-null while a disconnectWithWait call is running; connect and later disconnects await it
     * first.
     */
    private var currentDisconnectJob: CompletableDeferred<Unit>? = null

    /**
     * Every step here only launches on scope, so no collector is running when the constructor
     * returns. Each one starts when the main dispatcher runs it.
     */
    init {
        initSDK()
        // Collect flow of push data from OKXConnectNetworkUtils
        startPushDataListener()

        collectWebSocketResponses()

        startDisconnectListener()

        // Drops a stored session older than sessionExpiryInDays before it can be restored.
        removeExpiredSessions()
    }

    private fun initSDK() {
        // A failure while setting up is only logged, so construction still finishes and the other
        // listeners are started.
        try {
            // Validate configuration
            validateConfig()
            // Initialize event listener
            initEventListeners()
        } catch (e: Exception) {
            Log.e(TAG, "initSDK error", OKXConnectError.InitializationError())
        }
    }

    private fun validateConfig() {
    }

    /**
     * receiveAsFlow hands each channel element to exactly one collector. Each element is fully
     * handled, including the 500 ms delay, before the next is taken.
     */
    private fun startPushDataListener() = scope.launch {
        networkUtils.incomingPushData.receiveAsFlow().collect {
            Log.i(TAG, "Received push disconnect message : ${it.message}")
            onHandleIncomingData(it)
        }
    }

    /**
     * A raw substring check on the unparsed message. Before a session exists, only messages that
     * pass it reach the connect handshake.
     */
    private fun verifyConnectEventData(data: Data): Boolean {
        return data.message.contains("clientId")

    }

    private fun startDisconnectListener() = scope.launch {
        // rpcDisconnectFlow is collected by a DisconnectCollector that is handed this manager.
        networkUtils.rpcDisconnectFlow.collect(DisconnectCollector(this@OKXConnectManager))
    }

    /**
     * Ends the stored session only when the given topic is usable and equals the current session's
     * topic. Any other topic, or no session, leaves everything as it is. Errors are logged, not
     * rethrown.
     */
    internal suspend fun onHandleDisconnect(topic: String) {
        runCatching {
            Log.i(TAG, "onHandleDisconnect $topic")
            // Returns early unless the topic passes isNotNullOrEmptyOrBlank.
            if (!topic.isNotNullOrEmptyOrBlank()) return
            val curSessionInfo = sessionManager.curSessionInfo ?: return
            if (topic != curSessionInfo.topic) return
            removeSession(topic)
        }.onFailure {
            Log.e(TAG, "onHandleDisconnect failed for $topic", it)
        }
    }

    /**
     * Routes one push message. With no stored session, messages that look like a connect reply go
     * to connectDataFlow for listenForConnectResponse. With a session, only messages on the
     * session topic are decrypted, and every other topic is dropped silently.
     */
    private suspend fun onHandleIncomingData(data: Data) {
        if (sessionManager.curSessionInfo == null) {
            if (verifyConnectEventData(data)) {
                connectDataFlow.emit(data)
            }
        } else {
            val curSessionInfo = sessionManager.curSessionInfo
            // curSessionInfo is read again here, and the topic must match exactly; otherwise
            // dAppSession is null and the let block is skipped.
            val dAppSession = if (curSessionInfo != null && curSessionInfo.topic == data.topic) {
                curSessionInfo
            } else {
                null
            }
            dAppSession?.let {
                try {
                    // Runs before parsing, so any message on the session topic refreshes
                    // lastActiveTimestamp, even one that later fails to decrypt.
                    updateDAppSessionLastActive(it) // Refresh the last used time
                    // The outer payload is a JSON object whose "message" field holds the
                    // ciphertext. If that field is missing, decrypt gets an empty string.
                    val jsonObject = Json.parseToJsonElement(data.message).jsonObject
                    val message = jsonObject["message"]?.jsonPrimitive?.content ?: ""

                    val requestPlainText =
                        cryptoBox.decrypt(message, dAppSession.keyPair.prvKey, dAppSession.clientId)
                    Log.i(TAG, "Decrypted a message on ${data.topic}")
                    // Deserialize Json to data class
                    val request =
                        json.decodeFromString(WalletResponse.serializer(), requestPlainText)
                    // A wallet-side disconnect unsubscribes, clears the session and stops the
                    // socket through removeSession; it is not forwarded to requestResultFlow.
                    if (request.isDisconnect()) {
                        Log.i(TAG, "Disconnect event received")
                        removeSession(it.topic)
                    } else {
                        Log.d(TAG, "Recieved message: ${request.method}")
                        requestResultFlow.emit(request)
                    }
                } catch (e: Exception) {
                    // Bad JSON, a failed decryption or an unknown response shape is only logged,
                    // and the message is dropped.
                    Log.e(TAG, "Failed to parse message", e)
                }
            }
        }
        // After processing, manually push delay and wait
        delay(500)
    }

    /**
     * ConnectionStateCollector makes the chain handlers on CONNECTED and tells the listeners.
     * StateFlow drops repeated equal values, so listeners see only changes.
     */
    private fun initEventListeners() {
        scope.launch {
            connectionState.collect(ConnectionStateCollector(this@OKXConnectManager))
        }
    }

    /**
     * Does nothing before the dependencies are initialized or when no session is stored. Otherwise
     * it reconnects through HandleReconnectionContinuation, which is handed the manager and the
     * stored session.
     */
    override fun restoreSessionIfExit() {
        if (!dependencies.isInitialized) {
            return
        }

        val dAppSession = sessionManager.curSessionInfo
        dAppSession?.let { session ->
            scope.launch {
                HandleReconnectionContinuation(this@OKXConnectManager, session)()
            }
        }
    }


    /**
     * The steps must run in order: clear any old session, go to CONNECTING, subscribe to a fresh
     * topic, send the session info (which opens the wallet), record the connecting topic, then
     * wait for the reply. Cancelling the returned Job while waiting ends in the catch block as a
     * USER_REJECTED error.
     */
    override fun connect(
        connectParams: ConnectParams,
        onSuccess: (SessionInfo, List<Response.Accounts.ConnectRequestMethodResponse>?) -> Unit,
        onError: (OKXConnectException) -> Unit
    ): Job {
        // onError has already been called inside validateConnectParams. An already completed Job
        // is returned so callers can still join or cancel it.
        if (!validateConnectParams(connectParams, onError)) {
            return Job().apply { complete() }
        }

        return scope.launch {
            try {
                // Runs before CONNECTING is set, because disconnectWithWait ends by setting
                // DISCONNECTED and would overwrite it.
                handlePreConnect()
                _connectionState.value = OKConnectionState.CONNECTING
                val topic = TopicGenerator.generateTopic()
                val sessionKeypair = cryptoBox.generateSessionKeyPair()
                // On failure, handleSubscribeError sets CONNECT_FAILURE and calls onError, and the
                // launch returns before anything is sent.
                val subscribeResult = networkUtils.subscribe(topic, force = true)
                subscribeResult.onFailure { error ->
                    handleSubscribeError(error, topic, onError)
                }
                if (!subscribeResult.isSuccess) return@launch
                // Convert chainName to chainId
                val updatedConnectParams = replaceNamespaceFromName2Id(connectParams)
                handleSendSessionInfo(topic, sessionKeypair, updatedConnectParams)
                // Lets resumeConnection and startWebSocketOnly act while the handshake is still in
                // progress. Each end of the handshake sets it back to null.
                sessionManager.curConnectingTopic = topic
                // Suspends until a connect or connect_error reply arrives on this topic. Nothing
                // else ends the wait, so it lasts until the Job is cancelled.
                listenForConnectResponse(topic, sessionKeypair, connectParams, onSuccess, onError)
            } catch (e: Exception) {
                Log.e(TAG, "Connection error", e)
                sessionManager.curConnectingTopic = null
                val error = OKXConnectException(
                    errorType = OKXConnectException.ErrorType.USER_REJECTED
                )
                _connectionState.value = OKConnectionState.CONNECT_FAILURE.setMessage(error)
                if (e is CancellationException) {
                    onError(error)
                } else {
                    onError(
                        OKXConnectException(
                            errorType = OKXConnectException.ErrorType.UNKNOWN,
                            message = "Unexpected error: ${e.message}"
                        )
                    )
                }
            }
        }
    }

    /**
     * Rejects three cases through onError and returns false: SDK not initialized, both namespace
     * lists null or empty, or a connectRequestMethods chainId missing from the requiredNamespaces
     * chains. Optional namespaces do not count. For example, required chains ["a:1"] with a method
     * on "a:2" is rejected, and with only optional namespaces any method at all is rejected. A
     * null connectRequestMethods always passes the third check.
     */
    private fun validateConnectParams(
        connectParams: ConnectParams,
        onError: (OKXConnectException) -> Unit
    ): Boolean {
        if (!dependencies.isInitialized) {
            onError(
                OKXConnectException(
                    errorType = OKXConnectException.ErrorType.UNKNOWN,
                    message = "Failed to initialize SDK"
                )
            )
            return false
        }

        if ((connectParams.optionalNamespaces.isNullOrEmpty())
            &&
            (connectParams.requiredNamespaces.isNullOrEmpty())
        ) {
            onError(
                OKXConnectException(
                    errorType = OKXConnectException.ErrorType.BAD_REQUEST,
                    message = "Chains list cannot be empty"
                )
            )
            return false
        }
        // Get all valid chainIds
        val allValidChainIds = connectParams.requiredNamespaces.orEmpty()
            .flatMap { it.chains }
            .toSet()
        if (connectParams.connectRequestMethods?.any { it.chainId !in allValidChainIds } == true) {
            onError(
                OKXConnectException(
                    errorType = OKXConnectException.ErrorType.BAD_REQUEST,
                    message = "Some chainIds in connectRequestMethods are not included in namespaces"
                )
            )
            return false
        }
        return true
    }

    /**
     * If a disconnect is still running it is awaited first. Any session still stored after that is
     * fully disconnected, so a new connect never overlaps an old session.
     */
    private suspend fun handlePreConnect() {
        // Wait for the previous disconnect operation to complete before proceeding
        currentDisconnectJob?.await()
        if (sessionManager.curSessionInfo != null) {
            disconnectWithWait()  // Wait until the previous session is fully disconnected
        }
    }

    /**
     * Sets CONNECT_FAILURE with the same BAD_REQUEST error that onError receives, and clears the
     * connecting topic.
     */
    private fun handleSubscribeError(
        error: Throwable,
        topic: String,
        onError: (OKXConnectException) -> Unit
    ) {
        Log.e(TAG, "Failed to subscribe: $topic", error)
        val error = OKXConnectException(
            errorType = OKXConnectException.ErrorType.BAD_REQUEST,
            message = "Failed to subscribe: $topic"
        )
        _connectionState.value = OKConnectionState.CONNECT_FAILURE.setMessage(error)
        sessionManager.curConnectingTopic = null
        onError(error)
    }

    /**
     * The wallet app is opened only when the send succeeds. A failed result is dropped here, and
     * connect() still goes on to wait for a reply.
     */
    private suspend fun handleSendSessionInfo(
        topic: String,
        sessionKeypair: X25519KeyPair,
        connectParams: ConnectParams
    ) {
        networkUtils.sendSessionInfo(
            topic,
            sessionKeypair,
            dappInfo,
            connectParams
        ).onSuccess {
            // When the session info is sent successfully, jump to the wallet
            val url = buildConnectUrl(topic, sessionKeypair.pubKey)
            Log.d(TAG, "topic: $topic pubKey:${sessionKeypair.pubKey} url: ${url}")
            JumpUtils.jumpToOKXApp(context, url)
        }
    }

    /**
     * The last six characters of the MD5 of the public key are appended straight after the topic,
     * with no separator. For example, topic "t1" with a hash ending "a1b2c3" gives
     * "...topic=t1a1b2c3". A null hash adds nothing.
     */
    private fun buildConnectUrl(topic: String, pubKey: String): String {
        // md5 hash
        val md5Hash = cryptoBox.calculateMD5Hash(pubKey)
        val suffix = md5Hash?.takeLast(6) ?: ""
        return "okx://web3/wallet/connect?topic=$topic${suffix}"
    }

    /**
     * Uses firstOrNull as a loop: the predicate returns true for a final outcome (connect or
     * connect_error) and false to keep collecting. onSuccess or onError is called inside the
     * predicate, before the flow ends.
     */
    private suspend fun listenForConnectResponse(
        topic: String,
        sessionKeypair: X25519KeyPair,
        connectParams: ConnectParams,
        onSuccess: (SessionInfo, List<Response.Accounts.ConnectRequestMethodResponse>?) -> Unit,
        onError: (OKXConnectException) -> Unit
    ) {
        // connectDataFlow is shared and carries replies for any topic, so only this connect's
        // topic is looked at.
        connectDataFlow
            .asSharedFlow()
            .filter { it.topic == topic }
            .firstOrNull { data ->

                try {
                    // The outer envelope is plain JSON carrying the wallet's clientId and the
                    // ciphertext. The clientId is used to decrypt and is later stored in the
                    // session.
                    val firstConnectMessage =
                        json.decodeFromString(FirstConnectMessage.serializer(), data.message)
                    val requestPlainText = cryptoBox.decrypt(
                        firstConnectMessage.message,
                        sessionKeypair.prvKey,
                        firstConnectMessage.clientId
                    )

                    Log.i(TAG, "Connection response decrypted")
                    val baseResponse =
                        json.decodeFromString(WalletEvent.serializer(), requestPlainText)
                    // The decrypted WalletEvent is picked by its method string, and each branch
                    // casts it to the subtype that method implies.
                    when (baseResponse.method) {
                        "connect" -> {
                            sessionManager.curConnectingTopic = null
                            val connectSuccessEvent = baseResponse as WalletEvent.ConnectSuccess

                            // Process associated methodResult
                            val flatConnectRequestMethodResponses = connectSuccessEvent.payload.responses
                                ?.filterIsInstance<Response.Accounts>()
                                ?.map { origin ->
                                    origin.copy(accounts = origin.accounts.map { rawAccount ->
                                        val account = recoverAccountFromId2Name(rawAccount)
                                        // requiredChainIds keeps the chains of the
                                        // requiredNamespaces entry with the same namespace that
                                        // the account also has, or null if there is no such entry.
                                        // rpcMap puts the required entries first, then the
                                        // optional ones, so optional wins on the same key. For
                                        // example, required {"1":"r"} and optional {"1":"o"} give
                                        // {"1":"o"}. An empty result becomes null.
                                        account.copy(
                                            requiredChainIds = connectParams.requiredNamespaces?.find { it.namespace == account.namespace }?.chains?.filter { it in account.chainIds },
                                            rpcMap = mutableMapOf<String, String>().apply {
                                                // Add from requiredNamespaces
                                                connectParams.requiredNamespaces?.find { it.namespace == account.namespace }?.rpcMap?.let {
                                                    putAll(
                                                        it
                                                    )
                                                }
                                                // Add from optionalNamespaces
                                                connectParams.optionalNamespaces?.find { it.namespace == account.namespace }?.rpcMap?.let {
                                                    putAll(
                                                        it
                                                    )
                                                }
                                            }.toMap().takeIf { it.isNotEmpty() },
                                        )
                                    })
                                }
                            // Joins the method responses of every Accounts entry into one list for
                            // onSuccess. It is null when the payload has no responses.
                            val connectRequestMethodResponses = flatConnectRequestMethodResponses?.flatMap {
                                it.connectRequestMethodResponses.orEmpty()
                            }
                            // Modify wallet information of session
                            val walletInfo = flatConnectRequestMethodResponses?.firstOrNull()
                                ?.let { connectSuccessEvent.payload.wallet.copy(walletName = it.walletName) }
                                ?: connectSuccessEvent.payload.wallet
                            // Organize session information
                            val newDAppSession = SessionInfo(
                                clientId = firstConnectMessage.clientId,
                                topic = topic,
                                keyPair = sessionKeypair,
                                walletInfo = walletInfo,
                                accounts = flatConnectRequestMethodResponses?.firstOrNull()?.accounts
                                    ?: emptyList(),
                                redirect = connectParams.sessionConfig?.redirect ?: "none",
                                timestamp = System.currentTimeMillis(),
                                lastActiveTimestamp = System.currentTimeMillis()
                            )
                            // The session uses only the first Accounts entry: its accounts, and
                            // its walletName over the wallet's own name. Redirect falls back to
                            // "none". Storing it before setting CONNECTED means state listeners
                            // already see the session.
                            sessionManager.curSessionInfo = newDAppSession
                            _connectionState.value = OKConnectionState.CONNECTED
                            // onSuccess gets the session object that was just stored.
                            onSuccess(
                                sessionManager.curSessionInfo!!,
                                connectRequestMethodResponses
                            )
                            return@firstOrNull true
                        }

                        "connect_error" -> {
                            // The wallet's error payload becomes both the state message and the
                            // onError value. UNKNOWN is used when the payload is null.
                            sessionManager.curConnectingTopic = null
                            val defaultError =
                                OKXConnectException(errorType = OKXConnectException.ErrorType.UNKNOWN)
                            val connectErrorEvent = baseResponse as WalletEvent.ConnectError
                            _connectionState.value = OKConnectionState.CONNECT_FAILURE.setMessage(
                                connectErrorEvent.payload ?: defaultError
                            )
                            onError(
                                connectErrorEvent.payload
                                    ?: OKXConnectException(errorType = OKXConnectException.ErrorType.UNKNOWN)
                            )
                            return@firstOrNull true
                        }

                        else -> {
                            // Any other method on this topic is ignored, and the wait goes on.
                            return@firstOrNull false // Other types of data, continue collecting
                        }
                    }

                } catch (e: Exception) {
                    // Returning false after calling onError keeps the listener running, so a later
                    // reply on this topic is still processed and can reach onSuccess.
                    sessionManager.curConnectingTopic = null
                    val error = OKXConnectException(
                        errorType = OKXConnectException.ErrorType.UNKNOWN,
                        message = "Listen for ConnectResponse catch error",
                    )
                    _connectionState.value = OKConnectionState.CONNECT_FAILURE.setMessage(error)
                    onError(error)
                    Log.e(TAG, "Failed to parse message", e)
                    false
                }
            }
    }

    /**
     * Replaces namespace chainNames with chainIds
     */
    private fun replaceNamespaceFromName2Id(connectParams: ConnectParams): ConnectParams {
        // Create a new ConnectParams object with chainName replaced by chainId
        return connectParams.copy(
            requiredNamespaces = connectParams.requiredNamespaces?.map { namespace ->
                namespace.copy(chains = namespace.chains.map { replaceName2Id(it) })
            },
            optionalNamespaces = connectParams.optionalNamespaces?.map { namespace ->
                namespace.copy(chains = namespace.chains.map { replaceName2Id(it) })
            },
            connectRequestMethods = connectParams.connectRequestMethods?.map { connectRequest ->
                connectRequest.copy(chainId = replaceName2Id(connectRequest.chainId))
            }
        )
    }


    // Function to convert Account object chainId to chainName
    private fun recoverAccountFromId2Name(account: Response.Accounts.Account): Response.Accounts.Account {
        // pre-build a reverse chainId to chainName Map
        val chainId2NameMap =
            OKXConnectChainConstants.ChainMapping.chainName2IdMap.entries.associate { (k, v) -> v to k }

        // Check if chainIds contain keys in chainId2NameMap
        // If no match, return original account data
        if (!account.chainIds.any { it in chainId2NameMap.keys }) {
            // When none of the account's chain ids has a name in the reverse map, the same account
            // object is returned.
            return account
        }

        // Only addresses and extra keys are rewritten; chainIds, read from the addresses, follow
        // them. If two names map to the same id, the reverse map keeps the last one.
        return account.copy(
            addresses = account.addresses.map { address ->
                replaceChainId(address, chainId2NameMap)
            },
            extra = account.extra?.mapKeys { entry ->
                replaceChainId(entry.key, chainId2NameMap)
            }
        )
    }

    // Helper function to convert chainId to chainName
    private fun replaceChainId(address: String, chainIdMap: Map<String, String>): String {
        // Extract prefix of address
        val prefix = address.split(":").take(2).joinToString(":")
        // The prefix is the first two colon-separated parts. For example, "ns:1:0xab" gives
        // "ns:1", and if the map has "ns:1" mapped to "Name", the result is "Name:0xab". An
        // address without a colon is its own prefix, and an unmapped one comes back unchanged.
        val newPrefix = chainIdMap[prefix] ?: prefix // Find chainId in map, or keep original

        // If prefix needs to be replaced, create new address
        return if (newPrefix != prefix) {
            // The prefix was cut from the start of the address, so the first match is that leading
            // part.
            address.replaceFirst(prefix, newPrefix)
        } else {
            address // No replacement needed, return original address
        }
    }

    /**
     * Fire-and-forget; callers that must wait use disconnectWithWait.
     */
    override fun disconnect() {
        scope.launch {
            disconnectWithWait()
        }
    }

    /**
     * Disconnects run one at a time: each awaits the previous deferred before putting its own in
     * currentDisconnectJob. The disconnect event is encrypted with the session keys and published
     * on the session topic. Whatever happens, the socket is stopped, the deferred completes, and
     * the finally block clears the session and sets DISCONNECTED.
     */
    private suspend fun disconnectWithWait() {
        val disconnectJob = CompletableDeferred<Unit>()

        try {
            // Wait for the previous disconnect operation to complete before proceeding
            currentDisconnectJob?.await()
            // Set only after the earlier disconnect has finished, so a later caller waits on this
            // one.
            currentDisconnectJob = disconnectJob
            // Retrieve current session information, return directly if no session exists
            val dAppSession = sessionManager.curSessionInfo ?: run {
                disconnectJob.complete(Unit)
                return
            }

            // The ttl is TTL_FOR_DISCONNECT_IN_MILLIS; the two true flags are passed positionally
            // to publish.
            val disconnectMessage = WalletEvent.Disconnect()

            // Serialize disconnect message
            val message = json.encodeToString(WalletEvent.Disconnect.serializer(), disconnectMessage)
            // Encrypt disconnect message
            val encryptedMessage = cryptoBox.encrypt(
                message,
                dAppSession.keyPair.prvKey,
                dAppSession.clientId
            )
            // Send disconnect message to relayer
            networkUtils.publish(
                dAppSession.topic,
                encryptedMessage,
                true,
                true,
                ttl = OKXConnectNetworkConfig.TTL_FOR_DISCONNECT_IN_MILLIS,
            ).onSuccess {
                // Success and failure are handled the same way, so the disconnect never depends on
                // the relay accepting the message.
                Log.i(TAG, "ClientId ${dAppSession.clientId} disconnected")
                networkUtils.stopWebSocket()
                disconnectJob.complete(Unit)
            }.onFailure { error ->
                Log.e(TAG, "ClientId ${dAppSession.clientId} failed to disconnect", error)
                networkUtils.stopWebSocket()
                disconnectJob.complete(Unit)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error during disconnect", e)
            networkUtils.stopWebSocket()
            disconnectJob.complete(Unit)
        } finally {
            // Ensure session information is cleared in any case
            sessionManager.curSessionInfo = null
            // Update connection state to DISCONNECTED
            _connectionState.value = OKConnectionState.DISCONNECTED
            // A newer call may have replaced the field. Only the owner of the field clears it, so
            // a waiter on the newer call is not released early.
            if (currentDisconnectJob == disconnectJob) {
                currentDisconnectJob = null
            }
        }
    }

    /**
     * Stops the socket but keeps the session. CONNECTED_SUSPENDED tells resumeConnection, request
     * and the WebSocket helpers that the socket is closed on purpose.
     */
    override fun suspendConnection() {
        scope.launch {
            networkUtils.stopWebSocket()
            _connectionState.value = OKConnectionState.CONNECTED_SUSPENDED
            Log.i(TAG, "suspendConnection")
        }
    }

    /**
     * Sets RECONNECTING, waits for the socket login, then waits for the first subscribe state
     * reported for this topic. Failed login, failed subscribe and any exception each end in
     * RECONNECT_FAILURE, with a BAD_REQUEST message for the case; only a successful subscribe sets
     * CONNECTED.
     */
    internal suspend fun handleReconnection(topic: String) {
        _connectionState.value = OKConnectionState.RECONNECTING

        if (!networkUtils.awaitWsLoggedIn()) {
            // Handle login failure
            _connectionState.value = OKConnectionState.RECONNECT_FAILURE.setMessage(
                OKXConnectException(
                    errorType = OKXConnectException.ErrorType.BAD_REQUEST,
                    message = "Failed to connect server"
                )
            )
            Log.e(TAG, "Reconnection: Failed to login")
            return
        }

        try {
            val isSuccess = networkUtils.subscribeStateFlow
                .filter { it.topic == topic }.first().isSuccess
            if (isSuccess) {
                _connectionState.value = OKConnectionState.CONNECTED
                Log.i(TAG, "Reconnection: Successfully subscribed to $topic")
            } else {
                _connectionState.value = OKConnectionState.RECONNECT_FAILURE.setMessage(
                    OKXConnectException(
                        errorType = OKXConnectException.ErrorType.BAD_REQUEST,
                        message = "Failed to subscribe to $topic"
                    )
                )
                Log.e(TAG, "Reconnection: Failed to subscribe to $topic")
            }
        } catch (e: Exception) {
            _connectionState.value = OKConnectionState.RECONNECT_FAILURE.setMessage(
                OKXConnectException(
                    errorType = OKXConnectException.ErrorType.BAD_REQUEST,
                    message = "Subscribe timeout or error"
                )
            )
            Log.e(TAG, "Reconnection: Subscribe timeout or error", e)
        }
    }

    /**
     * && binds tighter than ||: it resumes when a session exists, or when a handshake topic exists
     * and the state is CONNECTED_SUSPENDED.
     */
    override fun resumeConnection() {
        if (sessionManager.curSessionInfo != null ||
            sessionManager.curConnectingTopic != null && _connectionState.value == OKConnectionState.CONNECTED_SUSPENDED
        ) {
            scope.launch {
                // The session topic is preferred over the handshake topic; if both are null by
                // now, the launch just returns.
                val topic = sessionManager.curSessionInfo?.topic ?: sessionManager.curConnectingTopic ?: return@launch
                handleReconnection(topic)
                Log.i(TAG, "resumeConnection")
            }
        }
    }

    /**
     * When the state is CONNECTED_SUSPENDED, suspendConnection has already stopped the socket, so
     * it is not stopped again; the state itself is not changed here.
     */
    override fun stopWebSocketOnly() {
        // Close WebSocket only
        scope.launch {
            // If state is CONNECTED_SUSPENDED, connection is closed, no need to disconnect again
            if (connectionState.value != OKConnectionState.CONNECTED_SUSPENDED) {
                networkUtils.stopWebSocket()
            }
            Log.i(TAG, "stopWebSocketOnly")
        }
    }

    /**
     * Only acts with a session or a handshake in progress. A suspended connection is left for
     * resumeConnection to restart.
     */
    override fun startWebSocketOnly() {
        // Start WebSocket only
        if (!isConnected() && sessionManager.curConnectingTopic == null) {
            return
        }
        // When state is not CONNECTED_SUSPENDED, start connection
        scope.launch {
            if (connectionState.value != OKConnectionState.CONNECTED_SUSPENDED) {
                networkUtils.startWebSocket()
                Log.i(TAG, "startWebSocketOnly")
            }
        }
    }

    /**
     * Only acts when the topic belongs to the stored session. It unsubscribes first, while the
     * socket is still open, then clears the session, stops the socket and sets DISCONNECTED.
     */
    private suspend fun removeSession(topic: String) {
        sessionManager.curSessionInfo?.let { session ->
            if (session.topic == topic) {
                networkUtils.unsubscribe(topic)
                sessionManager.curSessionInfo = null
                networkUtils.stopWebSocket()
                _connectionState.value = OKConnectionState.DISCONNECTED
            }
        }
    }

    /**
     * Unlike connect, a missing initialization throws at once instead of going to the callback.
     * Read-style methods answer locally through chainManager. Others are encrypted, published to
     * the wallet, and the coroutine then waits until this request's deferred is completed or the
     * Job is cancelled.
     */
    override fun request(
        requestParams: RequestParamsMethod,
        callback: (Result<Method.Response>) -> Unit
    ): Job {
        Log.d(TAG, "Starting request: ${requestParams.method.methodName}")
        if (!dependencies.isInitialized) {
            throw OKXConnectError.InitializationError("SDK not properly initialized")
        }

        // Created outside the coroutine and stored in the pendingRequests entry, so the code that
        // receives the wallet's response can find and complete it by requestId.
        val responseDeferred = CompletableDeferred<Unit>()
        return scope.launch {
            // Counts up from the start time, so two requests in the same millisecond still get
            // their own entries in pendingRequests.
            val requestId = nextRequestId.incrementAndGet().toString()
            // Filed before any check, so each failure path below must remove it; the catch block
            // does.
            pendingRequests[requestId] =
                CachedRequestInfo(
                    chainId = requestParams.chainId,
                    callback = callback,
                    responseDeferred = responseDeferred
                )

            try {
                Log.d(TAG, "Request job active: ${coroutineContext[Job]?.isActive}")
                // Without a session, the callback gets Result.failure and the entry is removed in
                // the catch block.
                val dAppSession = sessionManager.curSessionInfo ?: throw Exception("No active session")
                val topic = dAppSession.topic
                // If the connection is suspended, wait for the subscription state of the topic
                if (_connectionState.value == OKConnectionState.CONNECTED_SUSPENDED) {
                    // While suspended, it waits for the next subscribe state on the session topic.
                    // Only a success changes the state to CONNECTED; a failure state is not
                    // treated as an error, and the request carries on.
                    networkUtils.subscribeStateFlow.filter { it.topic == topic }.firstOrNull()?.let { state ->
                        if (state.isSuccess) {
                            _connectionState.value = OKConnectionState.CONNECTED
                            Log.i(TAG, "RestoreSession: Successfully subscribed to $topic")
                        }
                    }
                }

                // A failure from processMethod is thrown here and reaches the callback through the
                // catch block.
                val resultMethod = chainManager.processMethod(
                    method = requestParams.method,
                    chainId = requestParams.chainId,
                ).getOrThrow()
                // params is null for any result that is not ForwardToWallet. caipChainId is
                // converted from name to id, like the connect params.
                when (resultMethod) {
                    is ProcessMethodResult.LocalResponse -> {
                        // Valid ReadMethod, clean up request
                        pendingRequests.remove(requestId)
                        callback(resultMethod.response)
                    }

                    else -> {
                        // RequestMethod, continue processing
                        val requestEvent = DAppRequest(
                            requestId = requestId,
                            method = requestParams.method.methodName.value,
                            caipChainId = replaceName2Id(requestParams.chainId),
                            redirect = requestParams.redirect,
                            params = (resultMethod as? ProcessMethodResult.ForwardToWallet)?.jsonObject,
                        )
                        val request = json.encodeToString(DAppRequest.serializer(), requestEvent)
                        val encryptedRequest = cryptoBox.encrypt(request, dAppSession.keyPair.prvKey, dAppSession.clientId)
                        // Whether the message is sent as a push follows the wallet's
                        // isSupportSplitData flag. A failed publish throws and goes to the catch
                        // block.
                        networkUtils.publish(
                            topic,
                            encryptedRequest,
                            tagEnable = true,
                            isPushMessage = dAppSession.walletInfo.isSupportSplitData,
                        ).getOrThrow()
                        Log.d(TAG, "Request sent successfully: $request")

                        // Opens the wallet app without a topic. The await below holds the Job
                        // active until this request's deferred completes; cancelling the Job ends
                        // it as a "cancelled by user" failure.
                        val url = "okx://web3/wallet/connect"
                        JumpUtils.jumpToOKXApp(context, url)

                        // Wait for this request to get Response
                        responseDeferred.await()
                    }
                }
            } catch (e: Exception) {
                // Removes the entry and reports cancellation as a RequestError and anything else
                // as-is. In every case the finally block cancels the deferred, which does nothing
                // if it was already completed.
                Log.e(TAG, "Request failed", e)
                Log.e(TAG, "Request exception type: ${e.javaClass.simpleName}", e)
                // Clean up this request and report cancellation or failure
                pendingRequests.remove(requestId)
                // If exception is caused by coroutine cancellation, report cancellation
                if (e is CancellationException) {
                    Log.i(TAG, "Request cancelled by user")
                    callback(Result.failure(OKXConnectError.RequestError(message = "Request cancelled by user")))
                } else {
                    Log.i(TAG, "Request failed", e)
                    callback(Result.failure(e))
                }
            } finally {
                // When coroutine ends, cancel deferred job
                responseDeferred.cancel()
            }
        }
    }

    /**
     * Converts chainName to chainId
     */
    private fun replaceName2Id(chainName: String): String {
        // Names missing from chainName2IdMap pass through unchanged, so an id given directly also
        // stays the same.
        return OKXConnectChainConstants.ChainMapping.chainName2IdMap[chainName] ?: chainName
    }

    /**
     * Both chain methods only log and delegate to chainManager.
     */
    override fun setDefaultChain(chainId: String, rpcUrl: String?) {
        Log.d(TAG, "setDefaultChain: $chainId")
        chainManager.setDefaultChain(chainId, rpcUrl)
    }

    override fun getDefaultChain(namespace: String): String {
        Log.d(TAG, "getDefaultChain: $namespace")
        return chainManager.getDefaultChain(namespace)
    }

    /**
     * Runs for the manager's lifetime. WebSocketResponseCollector is handed this manager and gets
     * every non-disconnect message decrypted on the session topic.
     */
    private fun collectWebSocketResponses() = scope.launch {
        requestResultFlow.asSharedFlow().collect(WebSocketResponseCollector(this@OKXConnectManager))
    }

    /**
     * Removes the stored session when checkSessionExpired reports it expired. The final log line
     * runs either way.
     */
    private fun removeExpiredSessions() = scope.launch {
        // Check and remove expired session logic
        if (sessionManager.checkSessionExpired(sessionExpiryInDays)) {
            sessionManager.curSessionInfo?.let { session ->
                removeSession(session.topic)
                Log.i(TAG, "Removed expired sessions success: ${session.topic}")
            }
        }
        Log.i(TAG, "Removed expired sessions")
    }

    /**
     * SessionInfo is replaced by a copy with a new lastActiveTimestamp rather than changed in
     * place.
     */
    private fun updateDAppSessionLastActive(dAppSession: SessionInfo) {
        val newDAppSession = dAppSession.copy(
            lastActiveTimestamp = System.currentTimeMillis(),
        )
        sessionManager.curSessionInfo = newDAppSession
    }

    /**
     * A plain MutableList: adding a listener twice keeps both entries, and -= removes only the
     * first equal one.
     */
    override fun addConnectionStateListener(listener: ConnectionStateListener) {
        connectionStateListeners += listener
    }

    override fun removeConnectionStateListener(listener: ConnectionStateListener) {
        connectionStateListeners -= listener
    }

    /**
     * Based only on a stored session, not on connectionState, so it is also true while suspended
     * or reconnecting.
     */
    override fun isConnected(): Boolean {
        return sessionManager.curSessionInfo != null
    }

    companion object {
        private const val TAG = "OKXConnectManager"

        /**
         * Uses the default Main-dispatched SupervisorJob scope.
         */
        internal fun create(dependencies: SDKDependencies): OKXConnectManager {
            return OKXConnectManager(dependencies = dependencies)
        }
    }
}
