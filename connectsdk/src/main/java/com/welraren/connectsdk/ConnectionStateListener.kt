/*
 * Callback for connection state changes, with session info that defaults to null when omitted.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.OKConnectionState
import com.welraren.connectsdk.session.SessionInfo

interface ConnectionStateListener {
    fun onConnectionStateChange(state: OKConnectionState, session: SessionInfo? = null)
}
