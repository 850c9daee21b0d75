package it.dorledor.fleetagent

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class EventLog(context: Context) {
    private val file = File(context.filesDir, "events.jsonl")
    private val recentFile = File(context.filesDir, RECENT_FILE)

    @Synchronized
    fun add(level: String, type: String, message: String, context: JSONObject? = null) {
        Log.println(
            when (level) {
                "warning" -> Log.WARN
                "error" -> Log.ERROR
                else -> Log.INFO
            },
            TAG,
            "$type: $message"
        )
        val entry = JSONObject()
            .put("level", level)
            .put("type", type)
            .put("message", message.take(4000))
            .put("occurred_at", ISO.format(Date()))
        if (context != null) entry.put("context", context)
        file.appendText(entry.toString() + "\n")
        trim()
        remember(level, type, message)
    }

    /**
     * Local mirror of the latest events: a small ring buffer capped at [MAX_RECENT] lines.
     */
    private fun remember(level: String, type: String, message: String) {
        val line = JSONObject()
            .put("level", level).put("type", type).put("message", message.take(300))
            .put("time", System.currentTimeMillis()).toString()
        val lines = if (recentFile.exists()) recentFile.readLines() else emptyList()
        recentFile.writeText(
            appendCapped(lines, line, MAX_RECENT).joinToString(
                separator = "\n", postfix = "\n"
            )
        )
    }

    fun info(type: String, message: String, context: JSONObject? = null) = add("info", type, message, context)
    fun warning(type: String, message: String, context: JSONObject? = null) = add("warning", type, message, context)
    fun error(type: String, message: String, context: JSONObject? = null) = add("error", type, message, context)

    @Synchronized
    fun flush(api: ApiClient) {
        if (!file.exists()) return
        val pending = file.readLines().filter { it.isNotBlank() }
        var sent = 0
        for (chunk in pending.chunked(BATCH)) {
            val array = JSONArray()
            for (line in chunk) array.put(JSONObject(line))
            api.sendEvents(JSONObject().put("events", array))
            // Sent batches leave the file at once, so a later failure does not send them again.
            sent += chunk.size
            file.writeText(pending.drop(sent).joinToString("\n", postfix = "\n"))
        }
        file.delete()
    }

    /** Latest [limit] events from the local mirror, newest first. */
    @Synchronized
    fun recent(limit: Int): List<JSONObject> {
        if (!recentFile.exists()) return emptyList()
        return recentFile.readLines().asReversed()
            .asSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .take(limit)
            .toList()
    }

    /** Number of non-blank entries in the local mirror. */
    @Synchronized
    fun recentCount(): Int =
        if (recentFile.exists()) recentFile.readLines().count { it.isNotBlank() } else 0

    private fun trim() {
        val lines = file.readLines()
        if (lines.size > MAX_BUFFERED) {
            file.writeText(lines.takeLast(MAX_BUFFERED).joinToString("\n", postfix = "\n"))
        }
    }

    companion object {
        private const val TAG = "FleetAgent"
        private const val MAX_BUFFERED = 2000
        private const val BATCH = 100
        // Local activity mirror, kept under a small capped size.
        const val RECENT_FILE = "events_recent.jsonl"
        const val MAX_RECENT = 50

        /** Pure ring-buffer step: non-blank lines + [line], capped to the last [cap]. */
        fun appendCapped(lines: List<String>, line: String, cap: Int): List<String> =
            (lines.filter { it.isNotBlank() } + line).takeLast(cap)

        private val ISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }
    }
}
