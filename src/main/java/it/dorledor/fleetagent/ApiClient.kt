/*
 * Wraps the agent's calls to the server's device API over HttpURLConnection, reading the base URL
 * and bearer token from AgentPrefs on each call. The JSON POST endpoints go through request, which
 * builds the connection with open, writes the body, parses a 2xx reply and turns any other status
 * into an ApiException whose text comes from readError; policy and sendReport reuse open but
 * handle their own bodies. download works against a full URL with a longer read timeout, resumes a
 * partial file and keeps it only if its SHA-256 matches. Every call opens and disconnects its own
 * connection, so no connection state is shared between calls.
 */
package it.dorledor.fleetagent

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/** Client HTTP verso le API del server. */
class ApiClient(private val prefs: AgentPrefs) {

    /**
     * Enrollment is the only call sent without the Authorization header, since auth is false here.
     */
    fun enroll(payload: JSONObject): JSONObject = request("POST", "/api/v1/enroll", payload, auth = false)

    fun heartbeat(payload: JSONObject): JSONObject = request("POST", "/api/v1/device/heartbeat", payload)

    /** Restituisce la policy, oppure null se non modificata rispetto allo hash conosciuto (304). */
    fun policy(knownHash: String?): JSONObject? {
        val conn = open("GET", "/api/v1/device/policy", auth = true)
        // The hash is wrapped in double quotes to form an entity tag; with no known hash the
        // header is omitted, so the server cannot answer 304.
        if (knownHash != null) conn.setRequestProperty("If-None-Match", "\"$knownHash\"")
        return try {
            // Reading responseCode sends the GET; 304 maps to null so the caller keeps its cached
            // policy, any 2xx body is parsed as JSON, and every other status becomes an
            // ApiException.
            when (val code = conn.responseCode) {
                304 -> null
                in 200..299 -> JSONObject(conn.inputStream.bufferedReader().readText())
                else -> throw ApiException(code, readError(conn))
            }
        } finally {
            conn.disconnect()
        }
    }

    fun reportAppStatus(payload: JSONObject) {
        request("POST", "/api/v1/device/apps/status", payload)
    }

    fun reportCommandResult(commandId: Long, succeeded: Boolean, result: JSONObject?) {
        // The body is {"status":"succeeded"} or {"status":"failed"}, with a "result" key only when
        // result is non-null; the server's reply is discarded.
        request(
            "POST",
            "/api/v1/device/commands/$commandId/result",
            JSONObject().put("status", if (succeeded) "succeeded" else "failed")
                .apply { if (result != null) put("result", result) },
        )
    }

    fun sendEvents(payload: JSONObject) {
        request("POST", "/api/v1/device/events", payload)
    }

    /** Invia una segnalazione come multipart/form-data: i campi e ogni allegato col suo MIME. */
    fun sendReport(fields: Map<String, String>, parts: List<Pair<File, String>>) {
        // The boundary is "fleet" followed by the nanosecond clock, e.g. fleet123456789, and
        // separates every part of the body.
        val boundary = "fleet" + System.nanoTime()
        val conn = open("POST", "/api/v1/device/reports", auth = true)
        // Replaces the JSON Content-Type set by open, since this body is multipart.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.doOutput = true
        try {
            // Each part is a --boundary line, its Content-Disposition, an optional Content-Type, a
            // blank line, the raw bytes and a CRLF; plain fields carry no Content-Type, and every
            // file is sent under the field name "files".
            conn.outputStream.buffered().use { out ->
                fun head(disposition: String, type: String?) = out.write(("--$boundary\r\n" +
                    "Content-Disposition: form-data; $disposition\r\n" +
                    (type?.let { "Content-Type: $it\r\n" } ?: "") + "\r\n").toByteArray(Charsets.UTF_8))
                fields.forEach { (name, value) ->
                    head("name=\"$name\"", null)
                    out.write((value + "\r\n").toByteArray(Charsets.UTF_8))
                }
                parts.forEach { (file, mime) ->
                    head("name=\"files\"; filename=\"${file.name}\"", mime)
                    file.inputStream().use { it.copyTo(out) }
                    out.write("\r\n".toByteArray())
                }
                // The closing delimiter adds two dashes after the boundary; use flushes and closes
                // the stream before responseCode is read, so the whole body is sent first.
                out.write("--$boundary--\r\n".toByteArray())
            }
            val code = conn.responseCode
            if (code !in 200..299) throw ApiException(code, readError(conn))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Scarica il file con ripresa (HTTP Range) e ne verifica il checksum.
     * [onProgress] riceve (scaricati, totali) in byte.
     */
    fun download(url: String, target: File, expectedSha256: String, onProgress: (Long, Long) -> Unit = { _, _ -> }): Boolean {
        // Bytes already on disk become the resume offset; a missing or empty file starts a full
        // download.
        val existing = if (target.exists()) target.length() else 0L
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = DOWNLOAD_READ_TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer ${prefs.deviceToken}")
            // With 1,000 bytes present this asks for bytes=1000-, i.e. the rest of the file.
            if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
        }
        try {
            val code = conn.responseCode
            // Only 206 means the Range was honoured; a 200 restarts from zero even if a partial
            // file exists.
            val resumed = code == 206
            if (code != 200 && code != 206) {
                // On 416 the partial file is removed, so the next attempt sends no Range and
                // starts from zero.
                if (code == 416) target.delete()
                throw ApiException(code, "Download fallito: HTTP $code")
            }
            // Example: 1,000 bytes on disk and a 206 with Content-Length 4,000 give a total of
            // 5,000; an unknown length (-1) is clamped to 0, so total then equals only the resumed
            // offset.
            val total = (if (resumed) existing else 0L) + conn.contentLengthLong.coerceAtLeast(0L)
            RandomAccessFile(target, "rw").use { file ->
                if (resumed) file.seek(existing) else file.setLength(0)
                var done = if (resumed) existing else 0L
                conn.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        file.write(buffer, 0, read)
                        done += read
                        // onProgress runs on the calling thread after each buffer write, with done
                        // counting from the resume offset.
                        onProgress(done, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // The hash covers the whole file, resumed bytes included; on mismatch the file is deleted
        // and false is returned rather than throwing.
        val actual = sha256(target)
        return if (actual.equals(expectedSha256, ignoreCase = true)) {
            true
        } else {
            target.delete()
            false
        }
    }

    private fun request(method: String, path: String, body: JSONObject?, auth: Boolean = true): JSONObject {
        val conn = open(method, path, auth)
        return try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            when (val code = conn.responseCode) {
                in 200..299 -> {
                    val text = conn.inputStream.bufferedReader().readText()
                    // A 2xx reply with an empty or whitespace body yields an empty JSONObject
                    // instead of a parse error.
                    if (text.isBlank()) JSONObject() else JSONObject(text)
                }
                else -> throw ApiException(code, readError(conn))
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun open(method: String, path: String, auth: Boolean): HttpURLConnection {
        // Without a configured server URL each call fails here with an IOException before any
        // network access.
        val base = prefs.serverUrl ?: throw IOException("Server non configurato")
        return (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "FleetAgent/${BuildConfig.VERSION_NAME}")
            // The token is read from prefs on each open, so a token saved later is used by the
            // next call.
            if (auth) setRequestProperty("Authorization", "Bearer ${prefs.deviceToken}")
        }
    }

    private fun readError(conn: HttpURLConnection): String {
        // A missing error body, non-JSON text or a blank "message" all fall back to "HTTP
        // <status>", e.g. "HTTP 500".
        val raw = conn.errorStream?.bufferedReader()?.readText()
        val message = runCatching { JSONObject(raw ?: "").optString("message") }.getOrNull()
        return if (!message.isNullOrBlank()) message else "HTTP ${conn.responseCode}"
    }

    companion object {
        /**
         * Timeouts in milliseconds: 20 s to connect, 30 s per JSON read, 120 s per download read.
         */
        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val DOWNLOAD_READ_TIMEOUT_MS = 120_000

        /**
         * Streams the file in 64 KiB chunks so large files are hashed without loading them whole.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 64
            // characters.
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        }
    }
}
