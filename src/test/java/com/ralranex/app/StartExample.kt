/*
 * The start: Robolectric plays the phone, with the media store stand-in serving the photos and
 * videos of -Dmedia, and a person carries out -Dsteps on MainActivity, separated by ";": type:TEXT
 * into the link field, tap:TEXT on a button or switch, answer:TEXT on a dialog. Backups that
 * WorkManager holds run as on a phone on Wi-Fi and charging. The screen is printed after each step.
 * Run by the README's command; the plain test run leaves it out.
 */
package com.ralranex.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        val phone = Phone(File(System.getProperty("media")))
        println(phone.texts())
        for (step in System.getProperty("steps").split(";")) {
            val (verb, text) = step.split(":", limit = 2)
            when (verb) {
                "type" -> phone.type(text)
                "tap" -> phone.tap(text)
                "answer" -> phone.answer(text)
                else -> throw IllegalArgumentException("Unknown step $step")
            }
            phone.runWork()
            println("\n> $step\n" + phone.texts())
        }
    }
}
