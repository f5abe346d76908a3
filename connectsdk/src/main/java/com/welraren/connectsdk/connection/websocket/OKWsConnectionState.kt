/*
 * Lists the three connection states that WebSocketManager reports to its state callback.
 */
package com.welraren.connectsdk.connection.websocket

enum class OKWsConnectionState(val state: Int) {
    OPEN(0),
    CLOSED(1),
    FAILURE(2)
}
