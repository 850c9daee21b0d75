package it.dorledor.fleetagent

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.nio.file.Files

/**
 * Test stand-in for the device's MediaStore provider, which Robolectric lacks: each inserted row
 * (relative path, display name) gets a file in a temporary folder, written through openFile.
 */
class MediaStoreStandIn : ContentProvider() {
    val rows = mutableMapOf<Long, Pair<String, String>>()
    private val folder: File = Files.createTempDirectory("media").toFile()
    private var nextId = 1L

    fun content(relativePath: String, name: String): String? =
        rows.entries.find { it.value == relativePath to name }?.let { File(folder, "${it.key}").readText() }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[nextId] = values!!.getAsString(MediaColumns.RELATIVE_PATH) to values.getAsString(MediaColumns.DISPLAY_NAME)
        return ContentUris.withAppendedId(uri, nextId++)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(folder, "${ContentUris.parseId(uri)}"), ParcelFileDescriptor.parseMode(mode),
    )

    /** Only the selection FileDeployer uses: relative path and display name. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val hits = rows.filterValues { it == selectionArgs!![0] to selectionArgs[1] }.keys
        hits.forEach { rows.remove(it) }
        return hits.size
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
