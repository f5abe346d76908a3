/*
 * Declares two calls that stop or start only the WebSocket connection.
 */
package com.welraren.connectsdk

@InternalOKXConnectApi
interface  ConnectWebSocketController {
    fun stopWebSocketOnly()
    fun startWebSocketOnly()
}
