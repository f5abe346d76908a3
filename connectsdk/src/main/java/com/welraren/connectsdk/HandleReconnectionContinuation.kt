/*
 * Invoking it asks the manager to reconnect the stored session's topic as a suspending call.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.session.SessionInfo

internal class HandleReconnectionContinuation(
    private val manager: OKXConnectManager,
    private val session: SessionInfo
) {

    suspend operator fun invoke() {
        manager.handleReconnection(session.topic)
    }
}
