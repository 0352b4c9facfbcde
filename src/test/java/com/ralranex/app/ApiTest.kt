package com.ralranex.app

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StorageServer

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun callsTheStorageServer() {
        val drive = tmp.newFolder("drive")
        val server = StorageServer(0, "ABC123", drive.path)
        try {
            val base = server.link().substringBefore("/#")
            val refused = assertThrows(ApiException::class.java) { Api(base, "WRONG").ping() }
            assertEquals("Wrong pairing code", refused.message)

            val api = Api(base, "ABC123")
            assertTrue(api.ping().getBoolean("drive"))
            val bytes = "a photo".toByteArray()
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            assertEquals(mapOf(hash to 0) to 1, api.check(listOf(hash)))
            assertThrows(ApiException::class.java) {
                api.upload("phone", "a.jpg", 1, "0".repeat(64), 7, bytes.inputStream())
            }
            assertEquals("saved", api.upload("phone", "a.jpg", 1, hash, 7, bytes.inputStream())
                .getString("status"))
            assertEquals(mapOf(hash to 1) to 1, api.check(listOf(hash)))
            assertArrayEquals(bytes, File(drive, "phone/a.jpg").readBytes())

            drive.deleteRecursively()
            assertFalse(api.ping().getBoolean("drive"))
        } finally {
            server.http.stop(0)
        }
    }
}
