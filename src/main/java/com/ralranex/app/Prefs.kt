/*
 * Wraps a private SharedPreferences file in typed properties. Every setter uses apply(), so the
 * disk write is asynchronous while later reads see the new value at once. connected is derived
 * from the stored base and code. parseLink turns a pasted pairing link into exactly those two
 * values.
 */
package com.ralranex.app

import android.content.Context
import android.net.Uri

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("ralranex", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = sp.getString("base", "") ?: ""
        set(v) = sp.edit().putString("base", v).apply()

    var code: String
        get() = sp.getString("code", "") ?: ""
        set(v) = sp.edit().putString("code", v).apply()

    var device: String
        get() = sp.getString("device", "") ?: ""
        set(v) = sp.edit().putString("device", v).apply()

    /**
     * The default is "auto", but with no base or code the device is not connected, so nothing is
     * scheduled.
     */
    var mode: String // "auto" enables periodic backups
        get() = sp.getString("mode", "auto") ?: "auto"
        set(v) = sp.edit().putString("mode", v).apply()

    var chargingOnly: Boolean
        get() = sp.getBoolean("charging", false)
        set(v) = sp.edit().putBoolean("charging", v).apply()

    var lastStatus: String
        get() = sp.getString("status", "") ?: ""
        set(v) = sp.edit().putString("status", v).apply()

    val connected: Boolean get() = baseUrl.isNotEmpty() && code.isNotEmpty()

    companion object {
        /**
         * Parse "http://server.example:port/#code=..." (or a "code" query parameter).
         * Returns (serverBase, code) or null.
         */
        fun parseLink(text: String): Pair<String, String>? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            val url = Uri.parse(
                if (trimmed.startsWith("http", ignoreCase = true)) trimmed else "http://$trimmed")
            // The fragment is checked first, then the query string. The fragment match keeps only
            // a leading run of letters and digits.
            val code = Regex("code=([A-Za-z0-9]+)").find(url.fragment ?: "")?.groupValues?.get(1)
                ?: url.getQueryParameter("code")
                ?: return null
            // Uri.getPort returns -1 when no port is given, so the base then has none. Path, query
            // and fragment are always dropped from it.
            val portPart = if (url.port > 0) ":${url.port}" else ""
            val base = "${url.scheme}://${url.host}$portPart"
            return Pair(base, code.uppercase())
        }
    }
}
