/*
 * Sends requests to the storage API at a base URL, each carrying the pairing code in a header.
 * Every public call builds a connection with open, optionally writes a body, then passes it to
 * read, which parses the reply as JSON and turns any non-2xx status into an ApiException. JSON
 * calls go through postJson, while upload streams raw bytes with its metadata in the query string.
 */
package com.ralranex.app

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin HTTP client for the storage API.
 */
class Api(private val base: String, private val code: String) {

    private fun open(path: String, method: String): HttpURLConnection {
        // The path, including any query string, is appended to base as-is, so the two must join
        // without a doubled or missing slash.
        val u = URL(base + path)
        return (u.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 120000
            setRequestProperty("X-Pairing-Code", code)
        }
    }

    private fun read(c: HttpURLConnection): JSONObject {
        val ok = c.responseCode in 200..299
        // A missing stream gives "{}", and an empty or non-JSON body becomes an empty object, so
        // an error reply without an "error" field reports "HTTP <status>".
        val s = (if (ok) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        val j = try { JSONObject(s) } catch (e: Exception) { JSONObject() }
        if (!ok) throw ApiException(j.optString("error", "HTTP ${c.responseCode}"))
        return j
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        val c = open(path, "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return read(c)
    }

    fun ping(): JSONObject = read(open("/api/ping", "GET"))

    fun hello(info: JSONObject): JSONObject = postJson("/api/device/hello", info)

    /** hash -> copy count, plus the minimum number of copies required. */
    fun check(hashes: List<String>): Pair<Map<String, Int>, Int> {
        val body = JSONObject().put("hashes", JSONArray(hashes))
        val j = postJson("/api/check", body)
        // getJSONObject throws if the reply lacks "copies"; hashes the server leaves out count as
        // 0, and "need" falls back to 1.
        val obj = j.getJSONObject("copies")
        val m = LinkedHashMap<String, Int>()
        for (h in hashes) m[h] = obj.optInt(h, 0)
        return m to j.optInt("need", 1)
    }

    fun upload(device: String, name: String, takenMillis: Long,
               sha256: String, size: Long, input: InputStream): JSONObject {
        val q = "?device=${enc(device)}&name=${enc(name)}&taken=$takenMillis"
        val c = open("/api/upload$q", "POST").apply {
            doOutput = true
            // Fixed-length mode requires the stream to yield exactly size bytes; the input stream
            // is closed once copied, or when the output stream cannot be opened.
            setFixedLengthStreamingMode(size)
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty("X-Sha256", sha256)
        }
        input.use { c.outputStream.use { out -> it.copyTo(out, 65536) } }
        return read(c)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
