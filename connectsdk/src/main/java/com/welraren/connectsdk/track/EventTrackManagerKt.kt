package com.welraren.connectsdk.track

/**
 * Storage key for the JSON list of events not yet delivered.
 */
internal const val EVENT_TRACK_STORAGE_KEY = "EVENT_TRACK_STORAGE_KEY"

// URLs for Track Event
internal const val TRACK_URL = "https://www.primary-track.example/dappstat/wallet-connect"

internal const val RESERVE_TRACK_URL = "https://www.backup-track.example/dappstat/wallet-connect"
