/*
 * Forwards the observed lifecycle's start and stop events to the two supplied callbacks for
 * foreground and background handling, discarding the owner.
 */
package com.welraren.connectsdk.android

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observer for the app lifecycle.
 */
internal class AppLifecycleObserver(
    private val onAppEnterForeground: () -> Unit,
    private val onAppEnterBackground: () -> Unit
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        onAppEnterForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        onAppEnterBackground()
    }
}
