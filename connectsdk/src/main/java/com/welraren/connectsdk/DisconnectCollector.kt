package com.welraren.connectsdk

import com.welraren.connectsdk.connection.DisconnectedTopic

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes the topic of each disconnected session to the manager's
 * disconnect handling.
 */
internal class DisconnectCollector(
    private val connectManager: OKXConnectManager
) : FlowCollector<DisconnectedTopic> {
    override suspend fun emit(it: DisconnectedTopic) {
        // This is handled inline, so the next disconnect waits until onHandleDisconnect returns.
        connectManager.onHandleDisconnect(it.topic)
    }
}
