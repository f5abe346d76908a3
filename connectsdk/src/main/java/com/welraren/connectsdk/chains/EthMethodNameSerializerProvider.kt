/*
 * Builds, through a factory lambda, a kotlinx.serialization polymorphic serializer for the sealed
 * type EthMethodName that pairs nine subtype classes with nine child serializers. Eight of the
 * subtypes are singleton objects, each encoded by an ObjectSerializer with no annotations.
 * RPCRequest uses its own generated serializer. The file-level suppressions let this code
 * reference ObjectSerializer, which the library does not make public. The opt-in covers the
 * InternalSerializationApi marker on SealedClassSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.welraren.connectsdk.chains

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

/**
 * Builds the sealed-class serializer for [EthMethodName] and its subtypes.
 */
object EthMethodNameSerializerProvider {
    /**
     * Each call builds a new serializer rather than reusing one. The subclass array and
     * childSerializers must stay the same length and in the same order, because
     * SealedClassSerializer pairs them by index and rejects arrays of unequal size. The serial
     * name strings are the values written as the type discriminator, so renaming one changes the
     * encoded form. The last empty array means the class has no annotations.
     */
    val instance: () -> KSerializer<EthMethodName> = { 
        val childSerializers = arrayOf<KSerializer<out EthMethodName>>(
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.ChainId",
                EthMethodName.ChainId,
                emptyArray()
            ),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.PersonalSign",
                EthMethodName.PersonalSign,
                emptyArray()
            ),
            EthMethodName.RPCRequest.serializer(),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.RequestAccounts",
                EthMethodName.RequestAccounts,
                emptyArray()
            ),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.SendTransaction",
                EthMethodName.SendTransaction,
                emptyArray()
            ),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.SignTypedDataV4",
                EthMethodName.SignTypedDataV4,
                emptyArray()
            ),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.WalletAddEthereumChain",
                EthMethodName.WalletAddEthereumChain,
                emptyArray()
            ),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.WalletSwitchEthereumChain",
                EthMethodName.WalletSwitchEthereumChain,
                emptyArray()
            ),
            ObjectSerializer(
                "com.welraren.connectsdk.chains.EthMethodName.WalletWatchAsset",
                EthMethodName.WalletWatchAsset,
                emptyArray()
            )
        )
        SealedClassSerializer(
            "com.welraren.connectsdk.chains.EthMethodName",
            EthMethodName::class,
            arrayOf(
                EthMethodName.ChainId::class,
                EthMethodName.PersonalSign::class,
                EthMethodName.RPCRequest::class,
                EthMethodName.RequestAccounts::class,
                EthMethodName.SendTransaction::class,
                EthMethodName.SignTypedDataV4::class,
                EthMethodName.WalletAddEthereumChain::class,
                EthMethodName.WalletSwitchEthereumChain::class,
                EthMethodName.WalletWatchAsset::class
            ),
            childSerializers,
            emptyArray()
        )
    }
}
