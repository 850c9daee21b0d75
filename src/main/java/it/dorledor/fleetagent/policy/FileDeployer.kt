package it.dorledor.fleetagent.policy

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.ApiClient
import it.dorledor.fleetagent.EventLog
import java.io.File
import org.json.JSONArray

class FileDeployer(
    private val context: Context,
    private val prefs: AgentPrefs,
    private val api: ApiClient,
    private val log: EventLog,
) {
    fun apply(files: JSONArray?) {
        for (i in 0 until (files?.length() ?: 0)) {
            val item = files!!.getJSONObject(i)
            val id = item.getLong("id")
            val devicePath = item.getString("device_path").trimStart('/')
            val previous = prefs.deployedFile(id)
            runCatching {
                if (item.optBoolean("remove")) {
                    if (previous != null) {
                        delete(previous.second)
                        prefs.forgetDeployedFile(id)
                        log.info("file.removed", "Rimosso $devicePath")
                    }
                    return@runCatching
                }
                val sha = item.getString("sha256")
                if (previous?.first == sha && previous.second == devicePath) return@runCatching
                val tmp = File(context.cacheDir, "file-$id.tmp")
                if (!api.download(item.getString("download_url"), tmp, sha)) {
                    log.error("file.checksum", "Checksum non valido per $devicePath")
                    return@runCatching
                }
                // Se il percorso cambia la versione vecchia resterebbe orfana.
                if (previous != null && previous.second != devicePath) delete(previous.second)
                write(devicePath, tmp)
                tmp.delete()
                prefs.setDeployedFile(id, sha, devicePath)
                log.info("file.deployed", "Scritto $devicePath")
            }.onFailure {
                log.error("file.failed", "$devicePath: ${it.message}")
            }
        }
    }

    /** Scrive il file tramite MediaStore, sostituendo un'eventuale versione precedente. */
    private fun write(devicePath: String, source: File) {
        delete(devicePath)
        val (relativePath, name) = split(devicePath)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        val resolver = context.contentResolver
        val collection = collection(relativePath)
        val uri = resolver.insert(collection, values)
            ?: error("MediaStore ha rifiutato $devicePath")
        resolver.openOutputStream(uri, "w")!!.use { out ->
            source.inputStream().use { it.copyTo(out) }
        }
    }

    fun delete(path: String): Boolean {
        val (relativePath, name) = split(path)
        return context.contentResolver.delete(
            collection(relativePath),
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
            arrayOf(relativePath, name),
        ) > 0
    }

    private fun collection(relativePath: String): Uri =
        if (relativePath.startsWith("Download/")) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Files.getContentUri("external")
        }

    private fun split(devicePath: String): Pair<String, String> {
        val path = devicePath.trimStart('/')
        require(path.startsWith("Download/") || path.startsWith("Documents/")) {
            "Percorso non consentito: $devicePath"
        }
        return path.substringBeforeLast('/', "").plus("/") to path.substringAfterLast('/')
    }
}
