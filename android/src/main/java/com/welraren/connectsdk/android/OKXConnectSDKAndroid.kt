package com.welraren.connectsdk.android

import android.content.Context
import com.welraren.connectsdk.OKXConnectSDK
import com.welraren.connectsdk.models.DAppInfo

/**
 * Main SDK interface for Android platform.
 *
 * Use [OKXConnectSDKAndroid.create] to get an SDK instance.
 *
 */
interface OKXConnectSDKAndroid {
    companion object {
        
        /**
         * Creates a new SDK instance for the provided dApp information.
         *
         * This method performs application authorization internally:
         *
         * 1. Builds the current app footprint from package name and signature SHA-256
         * 2. Validates it against the embedded SDK whitelist
         * 3. Creates the SDK, passing the authorization result
         *
         * @param context The Android context.
         * @param dappInfo The information about the dApp that will use the SDK.
         * @param onSuccess Called when the current app is authorized and SDK initialization succeeds.
         * @param onError Called when initialization fails or app authorization fails.
         *
         * @return The SDK instance for the given dApp.
         */
        @JvmStatic
        fun create(
            context: Context,
            dappInfo: DAppInfo,
            onSuccess: () -> Unit,
            onError: (Throwable) -> Unit
        ): OKXConnectSDK {
            // Unauthorized apps still get an instance, and onError receives
            // SecurityUnauthorizedException before it is returned. Initialization exceptions are
            // passed to onError and then rethrown.
            return OKXConnectSDKAndroidImpl.create(context, dappInfo, onSuccess, onError)
        }
    }
}
