/*
 * Plays the phone's part for the tests and the start example: the media store stand-in on a
 * folder, WorkManager's test support, MainActivity, and a person typing, tapping and answering.
 */
package com.ralranex.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.MediaStoreStub

class Phone(media: File) {
    val context = RuntimeEnvironment.getApplication()
    val prefs = Prefs(context)
    val work: WorkManager
    val screen: MainActivity

    init {
        MediaStoreStub.dir = media
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        work = WorkManager.getInstance(context)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun views(v: View = screen.window.decorView): List<View> = listOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }
            ?: emptyList())

    fun type(text: String) = views().filterIsInstance<EditText>().first().setText(text)

    fun tap(text: String) {
        views().first { it is TextView && it.text == text }.performClick()
        quiet()
    }

    fun answer(text: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .map { d.getButton(it) }.first { it.text == text }.performClick()
        quiet()
    }

    fun backups(): List<WorkInfo> = work.getWorkInfosByTag(BackupWorker::class.java.name).get()

    /** Runs the enqueued backups, as a phone on Wi-Fi and charging would. */
    fun runWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        for (w in backups()) if (w.state == WorkInfo.State.ENQUEUED) driver.setAllConstraintsMet(w.id)
        quiet()
    }

    /** Waits until no backup runs and the screen has not changed for half a second. */
    fun quiet() {
        var last = ""
        var same = 0
        until {
            val now = texts()
            same = if (now == last) same + 1 else 0
            last = now
            same > 20 && backups().none { it.state == WorkInfo.State.RUNNING }
        }
    }

    fun until(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** The screen's texts, and the open dialog's message. */
    fun texts(): String {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        return views().filterIsInstance<TextView>().filter { it !is EditText }
            .joinToString("\n") { v ->
                val on = (v as? CompoundButton)?.let { if (it.isChecked) " [on]" else " [off]" }
                "| " + v.text + (on ?: "")
            } +
            (if (d != null && d.isShowing) "\n[dialog] " + shadowOf(d).message else "")
    }
}
