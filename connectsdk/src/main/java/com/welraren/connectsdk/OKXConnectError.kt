/*
 * Defines the SDK's closed set of error types, each an Exception subclass with its own default
 * message. Because the parent is sealed, a when over an OKXConnectError can list every subclass
 * and need no else branch. Every subclass passes a null cause, so none of them wraps an underlying
 * throwable.
 */
package com.welraren.connectsdk

/**
 * Message and cause both default to null and go straight to Exception's constructor.
 */
sealed class OKXConnectError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * Chain errors start here; callers tell the cases apart by subclass, and each default message
     * can be replaced.
     */
    class ChainHandlerNotFoundError(message: String = "Can't find the handler"): OKXConnectError(message, null)

    class RPCProviderNotFoundError(message: String = "Can't find the handler RPC provider"): OKXConnectError(message, null)

    class ChainAccountFormatError(message: String = "The account is not the expected format"): OKXConnectError(message, null)

    class ChainIdFormatError(message: String = "The chain id is not the expected format"): OKXConnectError(message, null)

    class ChainNotSupportError(message: String = "This chain is not supported"): OKXConnectError(message, null)

    class ChainAddressNotExitError(message: String = "Address does not exist"): OKXConnectError(message, null)

    /**
     * The default text names defaultChainId, so this case fits a missing default chain id.
     */
    class ChainIdNotExitError(message: String = "defaultChainId is null"): OKXConnectError(message, null)

    class ChainMethodNotFoundError(message: String = "MethodName not found in supportedMethods"): OKXConnectError(message, null)

    class ChainMethodNotSupportError(message: String = "The MethodName is not supported"): OKXConnectError(message, null)

    /**
     * The only subclass with no default message, so every caller must supply the text.
     */
    class RpcResponseError(message: String): OKXConnectError(message, null)

    class RpcProviderSerializerError(message: String = "Unknown RpcResponse type"): OKXConnectError(message, null)

    /**
     * The five WebSocket errors cover not started, send, connect, response shape and timeout
     * failures.
     */
    class WebsocketNotStartedError(message: String = "WebSocket is not started"): OKXConnectError(message, null)

    class WebsocketSendFailedError(message: String = "Failed to send message"): OKXConnectError(message, null)

    class WebsocketConnectionError(message: String = "Failed to connect the server"): OKXConnectError(message, null)

    class WebsocketResponseMismatchError(message: String = "Response mismatch, expecting error or success"): OKXConnectError(message, null)

    class WebsocketTimeoutError(message: String = "Timed out waiting"): OKXConnectError(message, null)

    class InitializationError(message: String = "Failed to initialize SDK"): OKXConnectError(message, null)

    class ConnectionUnknownError(message: String = "Connection failed"): OKXConnectError(message, null)

    class RequestError(message: String = "Request failed"): OKXConnectError(message, null)

    /**
     * Despite its Exception suffix, this is a sibling OKXConnectError like the rest.
     */
    class SecurityUnauthorizedException(message: String = "Unauthorized application"): OKXConnectError(message, null)
}
