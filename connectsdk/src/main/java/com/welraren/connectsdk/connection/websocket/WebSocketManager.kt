/*
 * Keeps one OkHttp WebSocket open to one of several candidate URLs, failing over through the list
 * and remembering in SecureStorage the last URL that opened. start() runs connect(), which begins
 * at the remembered URL's index and calls connectToNextUrl(). Each failure of the current socket
 * goes to handleFailure, which advances the index and schedules a retry after
 * reconnectDelayMillis, until every URL has failed once in the round. start, stop and reset, the
 * reconnect coroutine, onOpen, onClosed and onFailure all take the manager's lock. The socket
 * callbacks also compare the reporting socket with the current one, so events from a socket the
 * manager has let go are ignored.
 */
package com.welraren.connectsdk.connection.websocket

import android.util.Log
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.crypt.SecureStorage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The callbacks run on whichever thread reports the event: the caller of stop(), reset() or
 * start(), an OkHttp listener thread, or the reconnect coroutine on Dispatchers.IO.
 */
class WebSocketManager(
    private val secureStorage: SecureStorage,
    private val config: WebSocketConfig,
    private val stateCallback: (OKWsConnectionState) -> Unit,
    private val messageCallback: (String) -> Unit
) {

    companion object {
        private const val TAG = "WebSocketManager"
        /**
         * Stored only by onOpen, and removed when that same URL fails.
         */
        private const val KEY_LAST_SUCCESSFUL_URL = "okc_connect_last_successful_websocket_url"
    }

    /**
     * Built once per manager. The ping interval makes OkHttp ping the server, so a silent dead
     * connection surfaces as onFailure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(config.pingInterval, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS)
        .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .build()

    /**
     * The socket the manager owns. Listener callbacks compare against it by identity. Because it
     * is volatile, send() can read it without the lock.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * True from connect() until onOpen or disconnect(). It blocks a second round from starting,
     * and it tells handleFailure whether to fail over or give up.
     */
    private var isConnecting = false
    private var currentUrlIndex = 0
    /**
     * Failures since connect() or the last onOpen. A round ends once it reaches urls.size.
     */
    private var triedCount = 0
    private var job: Job? = null

    /**
     * Cleared by stop(), by an empty or exhausted URL list, and by a server close. send() and
     * onMessage read it without the lock.
     */
    @Volatile
    var started = false

    @Synchronized
    fun start() {
        // A repeated start() does nothing, so a second socket is never opened alongside the first.
        if (!started) {
            started = true
            Log.i(TAG, "Starting WebSocket")
            connect()
        }
    }

    @Synchronized
    fun stop() {
        if (started) {
            started = false
            Log.i(TAG, "Stopping WebSocket")
            disconnect()
        }
    }

    /**
     * Ends with start() even if the manager was stopped, so it always leaves the manager started.
     * Index 0 becomes the fallback when no saved URL is in the list.
     */
    @Synchronized
    fun reset() {
        Log.i(TAG, "Resetting WebSocket connection")
        stop()
        isConnecting = false
        triedCount = 0
        currentUrlIndex = 0
        job?.cancel()
        job = null
        webSocket = null
        start()
    }

    private fun connect() {
        Log.i(TAG, "connect: $isConnecting")
        if (isConnecting) return

        isConnecting = true
        // Each round gives every URL one attempt.
        triedCount = 0
        
        // Check if we have a last successful URL
        val lastSuccessfulUrl = secureStorage.getString(KEY_LAST_SUCCESSFUL_URL, null)
        if (lastSuccessfulUrl != null) {
            val savedUrlIndex = config.urls.indexOf(lastSuccessfulUrl)
            // If the saved URL is absent from the list, currentUrlIndex keeps its previous value.
            if (savedUrlIndex != -1) {
                currentUrlIndex = savedUrlIndex
                Log.i(TAG, "Using last successful URL: $lastSuccessfulUrl")
            }
        }
        
        connectToNextUrl()
    }

    private fun connectToNextUrl() {
        if (!started) {
            Log.i(TAG, "WebSocket is stopped, skip connecting")
            isConnecting = false
            return
        }

        val urls = config.urls
        // Handled before indexing, because urls[0] would throw on an empty list.
        if (urls.isEmpty()) {
            Log.e(TAG, "No URLs configured")
            started = false
            stateCallback(OKWsConnectionState.FAILURE)
            isConnecting = false
            return
        }

        // The index stays within range: it is set only to 0, to an indexOf hit, or to a value
        // taken modulo urls.size.
        val url = urls[currentUrlIndex]
        
        try {
            // An invalid URL throws here, and it counts as a failed try for that index.
            val requestBuilder = Request.Builder().url(url)
            config.headers.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }
            val request = requestBuilder.build()

            Log.i(TAG, "Connecting to $url")
            // The call returns at once, and the outcome arrives in the listener. Every caller
            // holds the manager's lock, so the synchronized callbacks cannot compare sockets
            // before this assignment.
            webSocket = client.newWebSocket(request, createWebSocketListener())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create WebSocket", e)
            handleFailure(e)
        }
    }

    private fun createWebSocketListener(): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@WebSocketManager) {
                Log.i(TAG, "WebSocket connected")
                // A socket that stop() or reset() already let go reports nothing.
                if (webSocket !== this@WebSocketManager.webSocket) return@synchronized
                isConnecting = false
                triedCount = 0
                
                // Store the successful URL
                val successfulUrl = config.urls[currentUrlIndex]
                val savedUrl = secureStorage.getString(KEY_LAST_SUCCESSFUL_URL, null)
                if (savedUrl != successfulUrl) {
                    secureStorage.putString(KEY_LAST_SUCCESSFUL_URL, successfulUrl)
                    Log.i(TAG, "Saved new successful URL: $successfulUrl")
                }
                
                stateCallback(OKWsConnectionState.OPEN)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames are dropped after stop(). A throwing messageCallback is logged and
                // does not reach OkHttp.
                if (!started) return
                try {
                    messageCallback(text)
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing message: $text", e)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closing: $code - $reason")
                // Answers the server's close with the normal code 1000, so the handshake completes
                // and onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@WebSocketManager) {
                Log.i(TAG, "WebSocket closed: $code - $reason")
                // A socket that stop() or reset() already let go reports nothing more. The current
                // one, closed by the server, leaves the manager stopped, so start() opens anew.
                if (webSocket !== this@WebSocketManager.webSocket) return@synchronized
                this@WebSocketManager.webSocket = null
                started = false
                stateCallback(OKWsConnectionState.CLOSED)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@WebSocketManager) {
                Log.e(TAG, "WebSocket failure: ${response?.message}", t)
                // The failure of a socket that was already replaced or let go is not counted.
                if (webSocket !== this@WebSocketManager.webSocket) return@synchronized
                handleFailure(t)
            }
        }
    }

    /**
     * Called with the lock held. Example with urls [A,B,C] and B saved: B fails (tried 1, saved
     * URL cleared, index 2), then C fails (tried 2, index 0), then A fails (tried 3 ≥ 3), so
     * started is cleared and CLOSED is reported.
     */
    private fun handleFailure(throwable: Throwable) {
        webSocket = null
        triedCount++
        
        val allUrlsTried = triedCount >= config.urls.size
        
        // Clear the saved URL if it is the one that just failed
        val lastSuccessfulUrl = secureStorage.getString(KEY_LAST_SUCCESSFUL_URL, null)
        if (lastSuccessfulUrl == config.urls[currentUrlIndex]) {
            secureStorage.remove(KEY_LAST_SUCCESSFUL_URL)
            Log.i(TAG, "Cleared failed saved URL: $lastSuccessfulUrl")
        }
        
        // An exhausted round reports CLOSED through disconnect(), not FAILURE.
        if (allUrlsTried) {
            Log.e(TAG, "All URLs have been tried and failed")
            started = false
            disconnect()
        } else if (started && isConnecting) {
            // Move to next URL
            currentUrlIndex = (currentUrlIndex + 1) % config.urls.size
            handleReconnect()
        } else if (started) {
            // Reached when an already open socket fails. The manager stops instead of failing
            // over, and start() must be called again.
            started = false
            disconnect()
        }
    }

    private fun handleReconnect() {
        job?.cancel()
        // Each attempt gets its own scope. Cancelling the previous job first leaves at most one
        // retry pending.
        job = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            delay(config.reconnectDelayMillis)
            // stop() may run during the delay, so started is checked again, under the same lock.
            synchronized(this@WebSocketManager) {
                if (started) {
                    connectToNextUrl()
                }
            }
        }
    }

    /**
     * Not synchronized. It nulls the socket, so that socket's later onClosed is ignored. It
     * reports CLOSED even when no socket was open.
     */
    fun disconnect() {
        isConnecting = false
        job?.cancel()
        job = null
        try {
            webSocket?.close(1000, "Normal closure")
            webSocket = null
            stateCallback(OKWsConnectionState.CLOSED)
        } catch (e: Exception) {
            Log.e(TAG, "Error closing websocket", e)
        }
    }

    /**
     * Both "not started" and "not yet connected" map to WebsocketNotStartedError. A false return
     * from ws.send means OkHttp did not enqueue the message, for example once closing has begun.
     */
    fun send(message: String): Result<Unit> {
        if (!started) {
            return Result.failure(
                OKXConnectError.WebsocketNotStartedError("WebSocket is not started")
            )
        }
        
        return try {
            // The volatile field is read once, so the null check and the send use the same socket.
            val ws = webSocket
            if (ws != null) {
                val success = ws.send(message)
                if (success) {
                    Result.success(Unit)
                } else {
                    Result.failure(
                        OKXConnectError.WebsocketSendFailedError("Failed to send message")
                    )
                }
            } else {
                Result.failure(
                    OKXConnectError.WebsocketNotStartedError("WebSocket is not connected")
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending message", e)
            Result.failure(
                OKXConnectError.WebsocketSendFailedError(e.message ?: "Failed to send message")
            )
        }
    }
}
