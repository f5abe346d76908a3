/*
 * Turns one EthMethod request into a ProcessMethodResult. The result is either a LocalResponse
 * built by the EvmChainHandler from a result value, or ForwardToWallet carrying the method encoded
 * as a JSON object. Every branch except EvmRPCMethod first calls handler.validateRequest, and an
 * exception thrown there ends processing. The whole body runs inside runCatching, so any thrown
 * error, including a failed validation, reaches the caller as a failed Result rather than
 * propagating.
 */
package com.welraren.connectsdk.chains

import kotlinx.serialization.encodeToString

class EvmMethodProcessor(
    private val method: EthMethod,
    private val handler: EvmChainHandler,
    private val chainId: String
) {
    suspend fun process(): Result<ProcessMethodResult> {
        return runCatching {
            when (method) {
                is EthMethod.RequestAccounts -> {
                    // For RequestAccounts and ChainId, the result value handed to
                    // processMethodResponse is the processor's own chainId, so both are answered
                    // without contacting the wallet.
                    handler.validateRequest(chainId, method)
                    ProcessMethodResult.LocalResponse(
                        handler.processMethodResponse(
                            method.methodName,
                            chainId,
                            chainId
                        )
                    )
                }
                is EthMethod.ChainId -> {
                    handler.validateRequest(chainId, method)
                    ProcessMethodResult.LocalResponse(
                        handler.processMethodResponse(
                            method.methodName,
                            chainId,
                            chainId
                        )
                    )
                }
                is EthMethod.WalletSwitchEthereumChain -> {
                    handler.validateRequest(chainId, method)
                    // A chain the handler already knows is answered locally, with method.chainId
                    // as the result value. Any other chain is forwarded to the wallet.
                    if (handler.supportedCaipChainIds.contains(EvmChainHandler.caipChainIdFromHex(method.chainId))) {
                        ProcessMethodResult.LocalResponse(
                            handler.processMethodResponse(
                                method.methodName,
                                method.chainId,
                                chainId
                            )
                        )
                    } else {
                        ProcessMethodResult.ForwardToWallet(encodeMethodToJsonObject(handler.json, method))
                    }
                }
                is EthMethod.EvmRPCMethod -> {
                    // This branch makes no validateRequest call. The params are serialized to a
                    // JSON string with the handler's Json instance, and that string becomes the
                    // result value of the local response.
                    ProcessMethodResult.LocalResponse(
                        handler.processMethodResponse(
                            method.methodName,
                            handler.json.encodeToString(method.params),
                            chainId
                        )
                    )
                }
                else -> {
                    // Any remaining method type is validated and then always forwarded to the
                    // wallet, never answered locally.
                    handler.validateRequest(chainId, method)
                    ProcessMethodResult.ForwardToWallet(encodeMethodToJsonObject(handler.json, method))
                }
            }
        }
    }
}
