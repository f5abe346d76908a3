package com.welraren.connectsdk.chains

import com.welraren.connectsdk.JsonRpcRequest
import kotlinx.serialization.KSerializer

/**
 * Exposes RpcRequestSerializer as the serializer for JsonRpcRequest.
 */
public class RpcRequestCompanion {
    public fun serializer(): KSerializer<JsonRpcRequest> = RpcRequestSerializer
}
