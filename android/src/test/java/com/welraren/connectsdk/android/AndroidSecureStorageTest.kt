/*
 * Checks three things about AndroidSecureStorage: a new instance over the same context reads back
 * what an earlier one wrote, its shared preferences file never holds a value in plain form, and
 * remove and clear take entries out.
 */
package com.welraren.connectsdk.android

import com.welraren.connectsdk.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidSecureStorageTest {
    @Test
    fun storesEncryptedValuesThatANewInstanceReadsBack() {
        // The key store is installed before AndroidSecureStorage is constructed, in the same order
        // the harness uses.
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val storage = AndroidSecureStorage(context)

        storage.putString("session", "secret value")
        storage.putString("jwt", "token")

        assertEquals("secret value", AndroidSecureStorage(context).getString("session", null))
        // Reads the raw preferences file directly: it must hold entries, and none of them may
        // equal the plain value written above.
        val onDisk = context.getSharedPreferences("okx_connect_sdk_storage", 0).all.values
        assertNotEquals(emptyList<Any>(), onDisk.toList())
        onDisk.forEach { assertNotEquals("secret value", it) }
        storage.remove("session")
        assertEquals("fallback", storage.getString("session", "fallback"))
        storage.clear()
        assertNull(storage.getString("jwt", null))
    }
}
