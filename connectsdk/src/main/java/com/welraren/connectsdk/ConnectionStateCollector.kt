package com.welraren.connectsdk

import com.welraren.connectsdk.connection.OKConnectionState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches connection state changes. On CONNECTED it initialises the chain
 * handlers with the current session's accounts; on every change it notifies
 * the registered connection state listeners.
 */
internal class ConnectionStateCollector(
    private val connectManager: OKXConnectManager
) : FlowCollector<OKConnectionState> {
    override suspend fun emit(state: OKConnectionState) {
        when (state) {
            OKConnectionState.CONNECTED -> {
                // Without a current session, the handlers are initialised with an empty account
                // list.
                connectManager.chainManager.initHandlers(connectManager.sessionManager.curSessionInfo?.accounts ?: emptyList())
            }

            else -> {

            }
        }
        // This runs after initHandlers, and listeners get the current _connectionState value, not
        // the emitted state.
        connectManager.connectionStateListeners.forEach {
            it.onConnectionStateChange(connectManager._connectionState.value, connectManager.sessionManager.curSessionInfo)
        }
    }
}
