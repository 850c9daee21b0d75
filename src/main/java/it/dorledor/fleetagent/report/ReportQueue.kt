/*
 * Holds user reports on disk until they can be uploaded. enqueue creates one directory per report
 * under filesDir/reports/pending, copies each attachment into it, and writes report.json last with
 * the fields and the list of copied files. flush reads those directories oldest first, sends each
 * through ApiClient.sendReport, and deletes a directory once it is sent or definitively rejected.
 * A directory counts as pending only when report.json exists, so a report still being written is
 * neither counted nor sent.
 */
package it.dorledor.fleetagent.report

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import it.dorledor.fleetagent.ApiClient
import it.dorledor.fleetagent.ApiException
import it.dorledor.fleetagent.EventLog
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coda delle segnalazioni in attesa di invio. La segnalazione e gli allegati vengono copiati
 * in storage privato e consegnati al server da [flush].
 */
class ReportQueue(private val context: Context) {

    private val root = File(context.filesDir, "reports/pending")
    val pendingCount: Int get() = root.listFiles()?.count { File(it, META).exists() } ?: 0

    /**
     * Sigilla la segnalazione: ogni uri allegato viene COPIATO in storage privato, così resta
     * utilizzabile anche se il permesso sulla sorgente scade.
     */
    fun enqueue(fields: JSONObject, attachments: List<Uri>): File {
        // The name starts with epoch millis, so the name sort in flush is chronological. The UUID
        // keeps apart two reports created in the same millisecond.
        val dir = File(root, "${System.currentTimeMillis()}-${UUID.randomUUID()}").apply { mkdirs() }
        val files = JSONArray()
        attachments.forEachIndexed { index, uri ->
            val name = displayName(uri).ifBlank { "allegato-${index + 1}" }.replace('/', '_')
            // The index prefix stops attachments with the same name from overwriting each other:
            // two photo.jpg files become 1-photo.jpg and 2-photo.jpg.
            val target = File(dir, "${index + 1}-$name")
            // When openInputStream returns null, no file is written and the attachment is left out
            // of files.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            if (target.exists()) {
                // The MIME type comes from the resolver and falls back to the extension table.
                files.put(JSONObject().put("file", target.name)
                    .put("mime", context.contentResolver.getType(uri) ?: mimeFor(name)))
            }
        }
        // Written under another name and renamed, so a half-written report.json is never pending.
        File(dir, "$META.tmp").apply {
            writeText(JSONObject().put("fields", fields).put("files", files).toString())
        }.renameTo(File(dir, META))
        return dir
    }

    /**
     * Tenta la consegna di tutte le segnalazioni pendenti una alla volta, dalla più vecchia.
     * Rilancia la prima ApiException non definitiva (fuori dalle 4xx, oppure 401 o 429),
     * così l'ordine delle segnalazioni resta fedele. Le altre 4xx (payload rifiutato dal
     * server) scartano la segnalazione per non bloccare la coda.
     */
    fun flush(api: ApiClient, log: EventLog) {
        val dirs = root.listFiles()?.filter { File(it, META).exists() }?.sortedBy { it.name } ?: return
        for (dir in dirs) {
            val meta = JSONObject(File(dir, META).readText())
            val fieldsObj = meta.getJSONObject("fields")
            val fields = linkedMapOf<String, String>()
            // Every field is read with getString, which also turns numbers into text.
            fieldsObj.keys().forEach { fields[it] = fieldsObj.getString(it) }
            val files = meta.getJSONArray("files")
            val parts = (0 until files.length()).map { files.getJSONObject(it) }
                .map { part -> File(dir, part.getString("file")) to part.getString("mime") }
                .filter { it.first.exists() }
            try {
                api.sendReport(fields, parts)
                dir.deleteRecursively()
                log.info("report.sent", "Segnalazione inviata${fields["app_name"]?.let { " ($it)" } ?: ""}")
            } catch (e: ApiException) {
                // For example, 413 or 422 drops this report and moves on to the next. 401, 429,
                // 500 or any other status outside 4xx ends the loop and leaves this report and
                // later ones for the next flush.
                if (e.status in 400..499 && e.status != 401 && e.status != 429) {
                    dir.deleteRecursively()
                    log.error("report.rejected", "Segnalazione scartata dal server: ${e.message}")
                    continue
                }
                throw e
            }
        }
    }

    /**
     * file uris use their last path segment, and content uris ask the provider for DISPLAY_NAME. A
     * failed query or an empty cursor gives an empty string, which enqueue replaces with
     * allegato-N.
     */
    private fun displayName(uri: Uri): String =
        if (uri.scheme == ContentResolver.SCHEME_FILE) uri.lastPathSegment.orEmpty()
        else runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull().orEmpty()

    companion object {
        private const val META = "report.json"
        // The extension is the text after the last dot, lowercased, so Photo.JPG maps to
        // image/jpeg. A name with no dot or an unknown extension gives application/octet-stream.
        fun mimeFor(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "mp4" -> "video/mp4"
            "pdf" -> "application/pdf"
            "txt", "log" -> "text/plain"
            "json" -> "application/json"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }
}
