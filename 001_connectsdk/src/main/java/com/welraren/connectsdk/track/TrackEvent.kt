package com.welraren.connectsdk.track

/**
 * Sealed, so a when over its subclasses can be exhaustive.
 */
sealed class TrackEvent
