/*
 * Creates a new session manager backed by the dependencies' secure storage on every invoke, usable
 * as a no-argument factory function.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.di.SDKDependencies
import com.welraren.connectsdk.session.SessionManager

internal class SessionManagerFactory(private val dependencies: SDKDependencies) :
    () -> SessionManager {
    override fun invoke(): SessionManager {
        return SessionManager(
            dependencies.secureStorage
        )
    }
}
