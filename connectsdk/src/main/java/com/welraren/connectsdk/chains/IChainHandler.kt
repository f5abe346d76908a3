/*
 * Sets out what a chain handler must provide. It parses CAIP account strings into chain ids and
 * addresses, checks requests against the supported chains and methods, and turns raw response data
 * into typed responses. Validation and method-name lookup throw errors instead of returning Result
 * values. A top-level helper turns a method into a JSON object of its fields without the
 * methodName key.
 */
package com.welraren.connectsdk.chains

import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.models.wallet.Response
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

interface IChainHandler<
    RequestMethod : Method,
    MethodResponse : Method.Response,
    ResponseListener : Method.ResponseListener<out RequestMethodName, out Result<MethodResponse>>,
    RequestMethodName : Method.MethodName
    > {
    val supportedMethods: Set<RequestMethodName>
    val supportedCaipAccounts: Set<String>

    val account: Response.Accounts.Account
    fun getDefaultChain(): String

    // Computed again on each read. Accounts with fewer than three colon parts are dropped and
    // duplicates merge, so "eip155:1:0xab" gives "eip155:1".
    val supportedCaipChainIds: Set<String>
        get() = supportedCaipAccounts.mapNotNull { getCaipChainidFromCaipAccount(it) }.toSet()

    val responseListener: ResponseListener

    // Keeps everything after the second colon and joins it again with colons, so an address that
    // holds colons stays whole. Fewer than three parts give null.
    fun getAddressFromCaipAccount(caipAccount: String): String? {
        val components = caipAccount.split(":")
        return if (components.size >= 3) {
            components.drop(2).joinToString(":")
        } else {
            null
        }
    }

    // Takes the first two parts, so "eip155:1:0xab" gives "eip155:1".
    fun getCaipChainidFromCaipAccount(caipAccount: String): String? {
        val components = caipAccount.split(":")
        return if (components.size >= 3) {
            "${components[0]}:${components[1]}"
        } else {
            null
        }
    }

    suspend fun processMethod(
        method: RequestMethod,
        chainId: String
    ): Result<ProcessMethodResult>

    // Matches on the string value. An unknown string throws instead of returning null.
    fun resolveMethodName(method: String): RequestMethodName {
        return supportedMethods.find { it.value == method }
            ?: throw OKXConnectError.ChainMethodNotFoundError("MethodName not found in supportedMethods for method: $method")
    }

    // The chain is checked first, so when both checks fail the chain error is the one thrown.
    fun validateRequest(
        chainId: String,
        method: RequestMethod
    ) {
        // Check 1: chain support
        validateRequestChainId(chainId)
        // Check 2: method support
        validateRequestMethod(method)
    }

    fun validateRequestChainId(chainId: String) {
        if (!supportedCaipChainIds.contains(chainId)) {
            throw OKXConnectError.ChainNotSupportError("$chainId is not supported")
        }
    }

    fun validateRequestMethod(
        method: RequestMethod
    ) {
        // Check 2: method support
        if (!supportedMethods.contains(method.methodName)) {
            throw OKXConnectError.ChainMethodNotSupportError("${method.methodName.value} is not supported")
        }
    }


    suspend fun processMethodResponse(methodName: RequestMethodName, data: String, caipChainId: String): Result<Method.Response>

    fun setDefaultChain(chainId: String, rpcUrl: String?)
}

internal fun encodeMethodToJsonObject(json: Json, method: Method): JsonObject {
    // The cast assumes the serializer produces an object. The result is rebuilt without methodName
    // so that only the other keys remain.
    return (json.encodeToJsonElement(Method.serializer(), method) as JsonObject).filterKeys { it != "methodName" }
        .let(::JsonObject)
}
