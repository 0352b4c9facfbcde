package com.ralranex.app

import androidx.work.NetworkType
import androidx.work.WorkInfo
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StorageServer

/** The app's jobs, each from MainActivity through to the storage server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var media: File
    private lateinit var drives: List<File>
    private lateinit var server: StorageServer
    private lateinit var phone: Phone

    @Before fun start() {
        media = tmp.newFolder("media")
        drives = listOf(tmp.newFolder("drive1"), tmp.newFolder("drive2"))
        server = StorageServer(0, "ABC123", *drives.map { it.path }.toTypedArray())
        File(media, "a.jpg").writeText("photo a")
        File(media, "b.mp4").writeText("video b")
        phone = Phone(media)
    }

    @After fun stop() = server.http.stop(0)

    private fun pair() {
        phone.type(server.link())
        phone.tap("Connect")
        phone.until { "Connected." in phone.texts() }
    }

    private fun backUp(): String {
        phone.tap("Back up now")
        phone.runWork()
        return phone.texts()
    }

    private fun held(drive: File) = drive.walk().filter { it.isFile }.map { it.readText() }.toSet()

    @Test fun pairing() {
        phone.type("http://127.0.0.1:1/")
        phone.tap("Connect")
        assertFalse(phone.prefs.connected)
        assertTrue("not valid" in phone.texts())

        pair()
        assertEquals(server.link().substringBefore("/#") to "ABC123",
            phone.prefs.baseUrl to phone.prefs.code)
        assertEquals("auto", JSONObject(server.hellos.getValue(phone.prefs.device)).get("mode"))
        assertEquals(WorkInfo.State.ENQUEUED, phone.backups().single().state)
    }

    @Test fun wrongCodeShowsTheRefusal() {
        phone.type(server.link().replace("ABC123", "XYZ"))
        phone.tap("Connect")
        phone.until { "Wrong pairing code" in phone.texts() }
    }

    @Test fun backUpNow() {
        assertTrue("Not connected. Paste" in backUp())
        pair()
        phone.tap("Automatic backups")
        assertTrue("2 saved, 0 already on the drive. 0 waiting." in backUp())
        for (d in drives) assertEquals(setOf("photo a", "video b"), held(d))

        assertTrue("0 saved, 0 already on the drive" in backUp())
        File(phone.context.filesDir, "index.json").delete()
        assertTrue("0 saved, 2 already on the drive" in backUp())

        File(media, "a.jpg").writeText("photo a, cropped")
        assertTrue("1 saved, 0 already on the drive" in backUp())
        assertEquals(setOf("photo a", "photo a, cropped", "video b"), held(drives[0]))

        drives.forEach { it.deleteRecursively() }
        assertTrue("The backup drive is not plugged into the computer." in backUp())
    }

    @Test fun automaticBackups() {
        phone.tap("Only while charging")
        assertTrue(phone.backups().isEmpty())
        pair()
        val auto = phone.backups().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), auto.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.UNMETERED, auto.constraints.requiredNetworkType)
        assertTrue(auto.constraints.requiresCharging())

        phone.tap("Only while charging")
        assertFalse(phone.backups().single().constraints.requiresCharging())
        phone.runWork()
        assertTrue(phone.prefs.lastStatus.endsWith("2 saved, 0 already on the drive. 0 waiting."))

        phone.tap("Automatic backups")
        assertEquals("manual", phone.prefs.mode)
        assertEquals(WorkInfo.State.CANCELLED, phone.backups().single().state)
    }

    @Test fun freeUpSpace() {
        phone.tap("Free up space")
        assertTrue("Not connected" in phone.texts())
        pair()
        phone.tap("Free up space")
        assertTrue("Nothing on this phone is safely" in phone.texts())
        phone.tap("Automatic backups")
        backUp()
        File(media, "c.jpg").writeText("new photo")
        File(media, "d.jpg").writeText("on one drive")
        File(media, "d.jpg").copyTo(File(drives[0], "d.jpg"))

        phone.tap("Free up space")
        assertTrue("Delete 2 photos and videos" in phone.texts())
        phone.answer("Cancel")
        assertEquals(4, media.list()!!.size)

        phone.tap("Free up space")
        phone.answer("Delete")
        assertTrue("2 photos and videos removed" in phone.texts())
        assertEquals(setOf("c.jpg", "d.jpg"), media.list()!!.toSet())
        val index = JSONObject(File(phone.context.filesDir, "index.json").readText())
        assertEquals(2, index.length())
    }
}
