package com.welraren.connectsdk.models

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a connection request from a DApp.
 */
@Serializable
@Keep
public data class DAppConnectRequest(
    /**
     * The protocol version.
     */
    val protocolVer: Int,

    /**
     * The topic of the connection.
     */
    val topic: String,

    /**
     * A unique identifier for the client.
     */
    val clientId: String,

    /**
     * Information about the DApp.
     */
    val dAppInfo: DAppInfo,

    /**
     * A unique identifier for this connection request.
     */
    val requestId: String,

    /**
     * A set of requests from the DApp that the wallet needs to authorize.
     */
    val requests: Set<Request>,

    /**
     * The deep link for redirecting back.
     */
    val redirect: String,

    /**
     * Optional protocol version, serialized under the name "protocolVersion".
     */
    @SerialName("protocolVersion")
    val newProtocolVersion: Int? = null,
)
