package com.welraren.connectsdk.track

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Sealed, so a when over its subclasses can be exhaustive.
 */
@Serializable(with = TrackEventSerializer::class)
sealed class TrackEvent

/**
 * Writes an event as its own JSON, with no type field, which is what the track endpoint takes;
 * OKXReportItem is the only kind there is to read back.
 */
internal object TrackEventSerializer : JsonContentPolymorphicSerializer<TrackEvent>(TrackEvent::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<TrackEvent> =
        OKXReportItem.serializer()
}
