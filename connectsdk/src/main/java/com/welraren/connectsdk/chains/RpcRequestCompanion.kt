package com.welraren.connectsdk.chains

import kotlinx.serialization.KSerializer

/**
 * Exposes RpcRequestSerializer as the serializer for RpcRequest.
 */
public class RpcRequestCompanion {
    public fun serializer(): KSerializer<RpcRequest> = RpcRequestSerializer
}
