package com.welraren.connectsdk.connection

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * What the relay sends: a reply to an RpcMessage (matched by id) or a push.
 * RpcResponseSerializer picks the subtype from the keys present.
 */
@Serializable(with = RpcResponseSerializer::class)
@Keep
internal sealed interface RpcResponse {

    @Serializable
    @Keep
    data class Success(val id: String, val result: Boolean) : RpcResponse

    @Serializable
    @Keep
    data class Error(val id: String? = null, val error: Detail) : RpcResponse {
        @Serializable
        @Keep
        data class Detail(val code: Int, val message: String = "")
    }

    /** A message published on a subscribed topic. */
    @Serializable
    @Keep
    data class Push(val method: String, val params: Data) : RpcResponse

    /** The relay ends a topic's session. */
    @Serializable
    @Keep
    data class Disconnect(val method: String, val params: DisconnectedTopic) : RpcResponse

    /** Stored messages of a topic, returned to a fetch. */
    @Serializable
    @Keep
    data class FetchSuccess(
        val id: String,
        val result: List<Data> = emptyList(),
        val hasMore: Boolean = false,
    ) : RpcResponse
}

/**
 ** This function provides a shortcut for easy access to unique data
 ** of a particular response type. It combines a `when` check with
 ** an explicit type cast.
 **
 ** Usage example:
 ** ```
 ** fold(
 **      onSuccess = { result: Success -> ... },
 **      onError = { error: Error -> ... },
 **      onOtherResponse = {}
 ** )
 ** ```
 ** This is similar to [Result<T>.fold] block
 **/
internal inline fun <T> RpcResponse.fold(
    onSuccess: (RpcResponse.Success) -> T,
    onError: (RpcResponse.Error) -> T,
    onOtherResponse: (RpcResponse) -> T
) = when (this) {
    is RpcResponse.Success -> onSuccess(this)
    is RpcResponse.Error -> onError(this)
    else -> onOtherResponse(this)
}
