package com.ralranex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test fun parseLinkSplitsBaseAndUpperCasedCode() {
        assertEquals("http://pc.home:8080" to "AB12",
            Prefs.parseLink(" http://pc.home:8080/#code=ab12&x=1 "))
        assertEquals("http://pc.home" to "CD34", Prefs.parseLink("pc.home/setup?code=cd34"))
    }

    @Test fun linkWithoutCodeIsRefused() {
        assertNull(Prefs.parseLink("  "))
        assertNull(Prefs.parseLink("http://pc.home:8080/"))
    }
}
