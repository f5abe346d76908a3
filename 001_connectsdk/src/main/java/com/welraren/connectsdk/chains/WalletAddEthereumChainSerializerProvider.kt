@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welraren.connectsdk.chains

import kotlinx.serialization.internal.ObjectSerializer

/** Builds the object serializer for [EthMethodName.WalletAddEthereumChain]. */
object WalletAddEthereumChainSerializerProvider {

    /**
     * The type is inferred as a lambda returning ObjectSerializer. Its serial name must match the
     * entry in the sealed-class provider.
     */
    val instance = {
        ObjectSerializer(
            "com.welraren.connectsdk.chains.EthMethodName.WalletAddEthereumChain",
            EthMethodName.WalletAddEthereumChain,
            emptyArray()
        )
    }
}
