/*
 * Supplies, through a factory lambda, an ObjectSerializer for the singleton
 * EthMethodName.PersonalSign whose serial name matches the string registered for it in the
 * sealed-class provider.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welraren.connectsdk.chains

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

/** Builds the object serializer for [EthMethodName.PersonalSign]. */
object PersonalSignSerializerProvider {

    val instance: () -> KSerializer<EthMethodName.PersonalSign> = {
        ObjectSerializer(
        "com.welraren.connectsdk.chains.EthMethodName.PersonalSign",
        EthMethodName.PersonalSign,
        emptyArray()
        )
    }
}
