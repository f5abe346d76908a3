/*
 * Lists connection states with Int codes; any state can carry an attached exception.
 */
package com.welraren.connectsdk.connection

enum class OKConnectionState(val state: Int) {
    /*Linked*/
    CONNECTED(0),

    /*Disconnected*/
    DISCONNECTED(1),

    /*Connecting*/
    CONNECTING(2),

    /*reconnecting*/
    RECONNECTING(3),

    /*Unable to connect*/
    CONNECT_FAILURE(4),

    /*Reconnect fails*/
    RECONNECT_FAILURE(5),

    CONNECTED_SUSPENDED(6);

    var exception: OKXConnectException? = null
        private set

    /**
     * Enum constants are shared singletons, so this overwrites the exception that every holder of
     * this state sees; it returns the same constant for chaining.
     */
    fun setMessage(e: OKXConnectException?): OKConnectionState {
        exception = e
        return this
    }
}
