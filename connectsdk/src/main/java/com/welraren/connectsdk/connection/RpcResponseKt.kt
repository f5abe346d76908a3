@file:JvmName("RpcResponseKt")

package com.welraren.connectsdk.connection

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
