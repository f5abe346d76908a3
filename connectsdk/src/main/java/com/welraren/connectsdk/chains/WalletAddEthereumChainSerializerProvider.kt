@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welraren.connectsdk.chains

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

/** Builds the object serializer for [EthMethodName.WalletAddEthereumChain]. */
object WalletAddEthereumChainSerializerProvider {

    /**
     * Its serial name must match the
     * entry in the sealed-class provider.
     */
    val instance: () -> KSerializer<EthMethodName.WalletAddEthereumChain> = {
        ObjectSerializer(
            "com.welraren.connectsdk.chains.EthMethodName.WalletAddEthereumChain",
            EthMethodName.WalletAddEthereumChain,
            emptyArray()
        )
    }
}
