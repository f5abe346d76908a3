package com.welraren.connectsdk.android

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidSecureStorageTest {
    @Test
    fun storesEncryptedAndReadsBack() {
        com.welraren.connectsdk.stubs.AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        org.robolectric.shadows.ShadowLog.stream = System.out
        val storage = AndroidSecureStorage(context)
        storage.putString("key", "value")
        assertEquals("value", storage.getString("key", null))
        assertEquals("value", AndroidSecureStorage(context).getString("key", null))
        storage.remove("key")
        assertNull(storage.getString("key", null))
    }
}
