package com.welraren.connectsdk.android

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.welraren.connectsdk.ConnectSDKConfig
import com.welraren.connectsdk.ConnectWebSocketController
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.OKXConnectSDK
import com.welraren.connectsdk.OKXConnectSDKFactory
import com.welraren.connectsdk.models.DAppInfo
import java.security.MessageDigest

/**
 * Implementation of Android-specific SDK methods.
 * This is an internal implementation that should not be used directly.
 */
internal object OKXConnectSDKAndroidImpl {
    /**
     * This flag is shared by the whole object, so only the first observer ever registered skips
     * its first onStart.
     */
    private var firstForeground = true

    /** The observer of the newest instance; only that instance follows the app's lifecycle. */
    private var lifecycleObserver: AppLifecycleObserver? = null

    /**
     * Creates an SDK instance for the provided [context] and [dappInfo].
     *
     * This is the Android implementation that:
     * 1. Builds the current app footprint from package name and signature SHA-256
     * 2. Validates it against the embedded SDK whitelist
     * 3. Creates the SDK, passing the authorization result
     *
     * @param context Android context.
     * @param dappInfo Information about the dApp that will use the SDK.
     * @param onSuccess Called when initialization succeeds and the current app is authorized.
     * @param onError Called when initialization fails or app authorization fails.
     * @return An instance of the SDK.
     */
    @JvmStatic
    fun create(
        context: Context,
        dappInfo: DAppInfo,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ): OKXConnectSDK {
        try {
            val applicationContext = context.applicationContext
            val storage = AndroidSecureStorage(applicationContext)
            val connectSDKConfig = ConnectSDKConfig("")

            // build app fingerprint
            val footprint = buildAppFingerprint(context)
            val isApplicationAuthorized = ConnectLicensedAppStore.getInstance().isAppLicensed(footprint)
            // create sdk instance
            if (!isApplicationAuthorized) {
                Log.e("OKXConnectSDKAndroid", "initial failed", SecurityException("Unauthorized application"))
            }
            // The instance is created even when the app is unauthorized; the factory receives the
            // flag instead.
            val okxConnectSDK = OKXConnectSDKFactory.create(
                applicationContext,
                connectSDKConfig,
                dappInfo,
                storage,
                isApplicationAuthorized
            )
            // addObserver delivers onStart at once if the process is already started. That first
            // event is skipped rather than restarting the socket. The observer of an earlier
            // instance is removed, so that instance is no longer kept and restarted.
            lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                AppLifecycleObserver(
                    onAppEnterForeground = {
                        if (firstForeground) {
                            firstForeground = false
                        }
                        else {
                            (okxConnectSDK as? ConnectWebSocketController)?.startWebSocketOnly()
                        }
                    },
                    onAppEnterBackground = {
                        (okxConnectSDK as? ConnectWebSocketController)?.stopWebSocketOnly()
                    }
                ).also { lifecycleObserver = it }
            )
            // Callbacks run on the calling thread, before the instance is returned.
            if (!isApplicationAuthorized) {
                onError(OKXConnectError.SecurityUnauthorizedException())
            }
            else {
                onSuccess()
            }
            return okxConnectSDK
        } catch (e: Exception) {
            Log.e("OKXConnectSDKAndroid", "Error during initialization", e)
            onError(OKXConnectError.InitializationError(e.message ?: "Failed to initialize SDK"))
            // The caller gets both the onError callback and the original exception.
            throw e;
        }
    }

    /**
     * Builds the current application fingerprint in the format `packageName:signatureSHA256Hex`.
     *
     * @param context Android context used to read package information.
     * @return The fingerprint string.
     */
    private fun buildAppFingerprint(context: Context): String {
        val packageManager = context.packageManager
        
        // Only the first signer's certificate is hashed.
        val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        
        @Suppress("DEPRECATION")
        val signature = packageInfo.signatures?.firstOrNull()
        
        // With no signature the hash is empty, and the footprint ends in ':'.
        val signatureSha256 = signature?.let { sig ->
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(sig.toByteArray())
            // Two lowercase hex digits per byte, 64 characters in all; a byte of -1 formats as
            // "ff".
            hashBytes.joinToString("") { byte -> "%02x".format(byte) }
        }.orEmpty()

        return buildString {
            append(context.packageName)
            append(":")
            append(signatureSha256)
        }
    }
}
