/*
 * Sends every request to the fixed primary URL, and resends it to the backup URL if that call
 * throws an IOException or returns a status outside 200-299.
 */
package com.welraren.connectsdk.track

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class UrlSwitchInterceptor(
    private val primaryUrl: String,
    private val secondaryUrl: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Only the URL is replaced; the method, headers and body carry over.
        val primaryRequest = originalRequest.newBuilder()
            .url(primaryUrl)
            .build()

        try {
            val primaryResponse = chain.proceed(primaryRequest)
            if (primaryResponse.isSuccessful) {
                return primaryResponse
            }
            // The failed response is closed so that its body and connection are released before
            // the chain proceeds again.
            primaryResponse.close()
        } catch (e: IOException) {
            // Primary failed; fall through to the backup url
        }

        // Switch to back request
        val backupRequest = originalRequest.newBuilder()
            .url(secondaryUrl)
            .build()
        // The backup result is returned as it is, whether it succeeds or not, and any IOException
        // it throws reaches the caller.
        return chain.proceed(backupRequest)
    }
}
