/*
 * Collects a problem report from the user and hands it to ReportQueue on a background thread.
 * onCreate wires the views, fills the app spinner from the stored policy JSON, shows the
 * pending-report count and starts loading recent gallery thumbnails. Attachments from the document
 * picker and from thumbnail taps all pass through add and remove into the ordered selected set,
 * and renderSelection redraws both the file rows and the thumbnail highlights from that set. One
 * single-thread executor runs the thumbnail query and the enqueue call in submission order, and
 * each result is posted back through the main handler before any view is touched.
 */
package it.dorledor.fleetagent.report

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import it.dorledor.fleetagent.AdminReceiver
import it.dorledor.fleetagent.AgentPrefs
import it.dorledor.fleetagent.AgentService
import it.dorledor.fleetagent.BuildConfig
import it.dorledor.fleetagent.R
import it.dorledor.fleetagent.Telemetry
import it.dorledor.fleetagent.ui.Snackbar
import it.dorledor.fleetagent.ui.centerIcon
import it.dorledor.fleetagent.ui.dp
import it.dorledor.fleetagent.ui.goEdgeToEdge
import it.dorledor.fleetagent.ui.onBars
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONObject

/**
 * Screen for reporting a problem: a free-text message, up to [MAX_ATTACHMENTS] attachments
 * (system picker or recent gallery images), clipboard paste, and an optional app the report
 * is about.
 *
 * Each report carries a telemetry snapshot (battery, network, storage, app version, last
 * sync) and is queued through [ReportQueue]; the screen closes once the entry is queued.
 *
 * The caller may pass an [EXTRA_PACKAGE] hint to preselect a specific app.
 */
class ReportActivity : Activity() {

    /**
     * Lazy, so AgentPrefs is only built on first use, once the Activity is a usable Context.
     */
    private val prefs by lazy { AgentPrefs(this) }
    /**
     * One worker shared by thumbnail loading and send, so those tasks never run at the same time;
     * onDestroy stops it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts background results back to the UI thread, which is the only thread that may touch the
     * views.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var snackbar: Snackbar

    // Views the code below touches often, grabbed once.
    private lateinit var message: EditText
    private lateinit var appSpinner: Spinner
    private lateinit var files: LinearLayout
    private lateinit var recent: LinearLayout

    /**
     * Insertion order drives the row order and the list handed to enqueue; being a set, re-adding
     * a uri has no effect.
     */
    private val selected = LinkedHashSet<Uri>()
    /**
     * Maps each shown thumbnail to its view so renderSelection can toggle the highlight;
     * renderRecent clears and refills it.
     */
    private val recentViews = LinkedHashMap<Uri, View>()

    /**
     * ArrayAdapter displays each item's toString, hence the override; a null packageName marks the
     * general entry.
     */
    private data class AppChoice(val label: String, val packageName: String?) {
        override fun toString() = label
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        goEdgeToEdge(true)

        val root = findViewById<View>(R.id.frame)
        val top = findViewById<View>(R.id.top_bar)
        val bottom = findViewById<View>(R.id.bottom_bar)
        // The top inset pads only the top bar, and the side insets pad the whole frame.
        root.onBars { bars ->
            top.setPadding(0, bars.top, 0, 0)
            root.setPadding(bars.left, 0, bars.right, 0)
            // Keep the bottom bar clear of whichever is taller: the navigation bar or the keyboard.
            bottom.setPadding(
                bottom.paddingLeft, bottom.paddingTop, bottom.paddingRight,
                root.dp(16) + max(bars.bottom, bars.ime),
            )
        }
        snackbar = Snackbar(findViewById(R.id.root))

        message = findViewById(R.id.report_message)
        appSpinner = findViewById(R.id.report_app)
        files = findViewById(R.id.report_files)
        recent = findViewById(R.id.report_recent)

        findViewById<View>(R.id.report_close).setOnClickListener { finish() }
        findViewById<Button>(R.id.report_paste).setOnClickListener { paste() }
        findViewById<Button>(R.id.report_pick).apply { centerIcon(this); setOnClickListener { pickFiles() } }
        findViewById<Button>(R.id.report_send).setOnClickListener { send() }

        // An explicit extra wins over the last launched package; if neither matches a listed app,
        // the spinner stays on the general entry.
        bindApps(preselect = intent.getStringExtra(EXTRA_PACKAGE) ?: prefs.lastLaunchedPackage)
        // Reads the queue's pending count synchronously, before any new report is added.
        renderPending()
        loadRecentImages()
    }

    override fun onDestroy() {
        // shutdown takes no new tasks but lets queued ones run, so a report already sent is still
        // written.
        executor.shutdown()
        super.onDestroy()
    }

    // --- Apps ------------------------------------------------------------------------------

    /** "General" plus the fleet apps the admin actually installed, as named in the policy. */
    private fun bindApps(preselect: String?) {
        // A missing or unparsable policy string becomes an empty object, so only the general entry
        // is offered.
        val policy = prefs.policyJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        val choices = mutableListOf(AppChoice(getString(R.string.report_app_general), null))

        val apps = policy.optJSONArray("apps")
        if (apps != null) {
            for (i in 0 until apps.length()) {
                val entry = apps.getJSONObject(i)
                // The optional fields are read with optString, which yields an empty string when
                // absent; a blank name falls back to the package.
                val pkg = entry.getString("package")
                // Only managed installs that are present on the device, never this agent itself.
                if (entry.optString("action") != "install" || pkg == packageName) continue
                // A null installed version means the package is not on the device, so it is left
                // out.
                if (Telemetry.installedVersion(this, pkg) == null) continue
                choices.add(AppChoice(entry.optString("name").ifBlank { pkg }, pkg))
            }
        }
        // The first entry is always "general"; sort the rest by name.
        choices.subList(1, choices.size).sortBy { it.label.lowercase() }

        appSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, choices)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // Index 0 has a null package and never matches, so a hit is always above 0; no match gives
        // -1 and keeps the default selection.
        val index = choices.indexOfFirst { it.packageName != null && it.packageName == preselect }
        if (index > 0) appSpinner.setSelection(index)
    }

    // --- Clipboard -------------------------------------------------------------------------

    private fun paste() {
        // Only the first clip item is used, coerced to text; a missing clip or an empty one
        // becomes an empty string.
        val text = getSystemService(ClipboardManager::class.java)
            .primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        if (text.isBlank()) {
            snackbar.show(getString(R.string.report_paste_empty)); return
        }
        // selectionStart is -1 when there is no cursor, so it is clamped to 0. Pasting "bar" at
        // the end of "Foo" gives "Foo", a newline, then "bar", while at the start or after a
        // newline the text goes in as is.
        val at = message.selectionStart.coerceAtLeast(0)
        message.text.insert(at, if (at > 0 && message.text[at - 1] != '\n') "\n$text" else text)
        message.requestFocus()
    }

    // --- Attachments -----------------------------------------------------------------------

    private fun pickFiles() {
        // Any MIME type and multiple selection are allowed; the result arrives in onActivityResult
        // under REQUEST_PICK.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        try {
            @Suppress("DEPRECATION") startActivityForResult(intent, REQUEST_PICK)
        } catch (_: ActivityNotFoundException) {
            // No document provider on this device.
            snackbar.show(getString(R.string.report_pick_unavailable))
        } catch (_: SecurityException) {
            snackbar.show(getString(R.string.report_pick_unavailable))
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) return
        val uris = mutableListOf<Uri>()
        // Multi-select returns clipData; when it is null, the single data uri is used instead. let
        // returns Unit, so the elvis fallback only runs when clipData is null.
        data.clipData?.let { clip ->
            repeat(clip.itemCount) { uris.add(clip.getItemAt(it).uri) }
        } ?: data.data?.let(uris::add)
        // Each uri is checked on its own: picking 8 files with none selected adds 6, then shows
        // the limit message for each of the other 2.
        uris.forEach(::add)
    }

    /**
     * Adds one attachment, enforcing the count and size caps with a visible reason instead
     * of failing silently. Returns false when the file was rejected.
     */
    private fun add(uri: Uri): Boolean {
        // An already selected uri counts as success and adds no duplicate row.
        if (uri in selected) return true
        if (selected.size >= MAX_ATTACHMENTS) {
            snackbar.show(getString(R.string.report_limit, MAX_ATTACHMENTS)); return false
        }
        val (name, size) = describe(uri)
        // 15 MB is 15 × 1024 × 1024 = 15,728,640 bytes. An unknown size is reported as 0, so it
        // always passes.
        if (size > MAX_ATTACHMENT_MB * 1024 * 1024) {
            snackbar.show(getString(R.string.report_too_large, name, MAX_ATTACHMENT_MB)); return false
        }
        selected.add(uri)
        renderSelection()
        return true
    }

    private fun remove(uri: Uri) {
        selected.remove(uri)
        renderSelection()
    }

    /** Rebuilds the selected-files list and reflects selection onto the recent-image grid. */
    private fun renderSelection() {
        // The highlight follows the selected set, so a picker uri equal to a thumbnail uri
        // highlights that thumbnail too.
        recentViews.forEach { (uri, v) -> v.foreground = if (uri in selected) getDrawable(R.drawable.bg_thumb_selected) else null }

        // Rows are rebuilt from scratch on every change, and each row calls describe, which
        // queries the resolver on the main thread.
        files.removeAllViews()
        for (uri in selected) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = files.dp(48)
            }
            val (name, _) = describe(uri)
            row.addView(
                ImageView(this).apply {
                    setImageResource(R.drawable.ic_paper_clip_small)
                    imageTintList = getColorStateList(R.color.text_secondary)
                    // Only decoration; the name text and the labelled remove button carry the
                    // meaning.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(files.dp(20), files.dp(20)),
            )
            row.addView(
                TextView(this, null, 0, R.style.Widget_Fleet_Text_Body).apply {
                    text = name
                    maxLines = 1
                    // Middle ellipsis keeps both the start of a long name and its extension
                    // visible.
                    ellipsize = TextUtils.TruncateAt.MIDDLE
                    setPadding(files.dp(12), 0, files.dp(8), 0)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            row.addView(
                ImageButton(this).apply {
                    setImageResource(R.drawable.ic_x_mark)
                    imageTintList = getColorStateList(R.color.text_secondary)
                    setBackgroundResource(R.drawable.bg_icon_button)
                    contentDescription = getString(R.string.report_remove, name)
                    // Each button captures its own row's uri.
                    setOnClickListener { remove(uri) }
                },
                LinearLayout.LayoutParams(files.dp(48), files.dp(48)),
            )
            files.addView(row)
        }
    }

    // --- Recent images ---------------------------------------------------------------------

    /**
     * Shows the newest gallery images as a tap-to-attach strip, using the runtime photo
     * permission. Hidden entirely when that permission isn't granted.
     */
    private fun loadRecentImages() {
        // From API 33 image access uses READ_MEDIA_IMAGES; older releases use
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

        // Device owners can grant runtime permissions silently; do it when we can.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            val dpm = getSystemService(DevicePolicyManager::class.java)
            if (dpm.isDeviceOwnerApp(packageName)) {
                // Any failure of the silent grant is swallowed; the check below decides the
                // outcome.
                runCatching { dpm.setPermissionGrantState(AdminReceiver.component(this), packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) }
            }
        }
        // Checked again because the grant may not have happened or may have failed.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            findViewById<View>(R.id.report_recent_hint).visibility = View.GONE
            findViewById<View>(R.id.report_recent_scroll).visibility = View.GONE
            return
        }

        executor.execute {
            // A failed query is treated as no images, which later shows the "none" hint.
            val loaded = runCatching { queryRecentImages() }.getOrDefault(emptyList())
            val thumbs = loaded.mapNotNull { uri ->
                // Images whose thumbnail can't be loaded are skipped.
                runCatching { uri to contentResolver.loadThumbnail(uri, Size(THUMB_PX, THUMB_PX), null) }.getOrNull()
            }
            // Skips rendering if the Activity was destroyed while thumbnails were loading.
            main.post { if (!isDestroyed) renderRecent(thumbs) }
        }
    }

    private fun queryRecentImages(): List<Uri> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Sorts by DATE_ADDED in descending order and limits to RECENT_LIMIT rows, giving the
        // newest images.
        val args = Bundle().apply {
            putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.Media.DATE_ADDED))
            putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            putInt(ContentResolver.QUERY_ARG_LIMIT, RECENT_LIMIT)
        }
        // Only _ID is read, and each id is appended to the collection uri; a null cursor gives an
        // empty list.
        return contentResolver.query(collection, arrayOf(MediaStore.Images.Media._ID), args, null)
            ?.use { c -> buildList { while (c.moveToNext()) add(ContentUris.withAppendedId(collection, c.getLong(0))) } }
            .orEmpty()
    }

    private fun renderRecent(thumbs: List<Pair<Uri, Bitmap>>) {
        // With nothing to show, the hint stays visible with the "none" text and the strip is
        // hidden.
        if (thumbs.isEmpty()) {
            findViewById<TextView>(R.id.report_recent_hint).setText(R.string.report_recent_none)
            findViewById<View>(R.id.report_recent_scroll).visibility = View.GONE
            return
        }
        recent.removeAllViews()
        recentViews.clear()
        // Tiles are 96dp wide and 1.6 times as tall; at a density of 2, that is 192 × 307 px.
        val thumb = recent.dp(96)
        for ((uri, bitmap) in thumbs) {
            val image = ImageView(this).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                setBackgroundResource(R.drawable.bg_card)
                contentDescription = describe(uri).first
                // A tap toggles the image; add may still refuse it because of the count or size
                // limit.
                setOnClickListener { if (uri in selected) remove(uri) else add(uri) }
            }
            recent.addView(image, LinearLayout.LayoutParams(thumb, (thumb * 1.6f).toInt())
                .apply { marginEnd = recent.dp(8) })
            recentViews[uri] = image
        }
        renderSelection() // restore any selection made before the grid finished loading
    }

    // --- Send ------------------------------------------------------------------------------

    private fun send() {
        // A blank message is allowed when there are attachments; the "message" key is then left
        // out.
        val text = message.text.toString().trim()
        if (text.isEmpty() && selected.isEmpty()) {
            snackbar.show(getString(R.string.report_empty)); message.requestFocus(); return
        }

        // A safe cast, so no selection gives null and no app fields are added.
        val app = appSpinner.selectedItem as? AppChoice
        // A local timestamp with UTC offset, formatted with Locale.ROOT so the digits stay ASCII;
        // context is stored as a JSON string, not as a nested object.
        val fields = JSONObject()
            .put("reported_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(Date()))
            .put("context", context().toString())
        if (text.isNotEmpty()) fields.put("message", text)
        app?.packageName?.let { pkg ->
            fields.put("package_name", pkg).put("app_name", app.label)
            // The version name may be null and is then shown as "?", for example "? (42)".
            Telemetry.installedVersion(this, pkg)?.let { (v, c) -> fields.put("app_version", "${v ?: "?"} ($c)") }
        }

        val send = findViewById<Button>(R.id.report_send)
        // Disabled so a second tap cannot queue the same report twice; it is enabled again only on
        // failure.
        send.isEnabled = false
        // A copy of the selection, so later changes do not affect the queued task.
        val uris = selected.toList()

        executor.execute {
            // The enqueue runs off the main thread; any exception it throws is captured in the
            // result.
            val result = runCatching { ReportQueue(this).enqueue(fields, uris) }
            main.post {
                result.onSuccess {
                    AgentService.syncNow(this, false)
                    Toast.makeText(this, R.string.report_queued, Toast.LENGTH_LONG).show()
                    finish()
                }.onFailure {
                    send.isEnabled = true
                    // Falls back to the exception's class name when it has no message.
                    snackbar.show(getString(R.string.report_failed, it.message ?: it.javaClass.simpleName))
                }
            }
        }
    }

    /** A telemetry snapshot folded into every report as context. */
    private fun context(): JSONObject {
        // If Telemetry fails, an empty snapshot is used; only the listed keys are copied, and
        // absent ones are skipped.
        val snapshot = runCatching { Telemetry.collect(this) }.getOrNull() ?: JSONObject()
        val context = JSONObject()
            .put("agent_version", BuildConfig.VERSION_NAME)
            .put("android_version", Build.VERSION.RELEASE)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("kiosk_paused", prefs.isKioskPaused)
        listOf("network_type", "wifi_ssid", "wifi_rssi", "battery_level", "is_charging", "storage_free_mb", "webview")
            .forEach { if (snapshot.has(it)) context.put(it, snapshot.get(it)) }
        // A value of 0 or less means no sync was recorded, so the key is left out.
        prefs.lastSyncAt.takeIf { it > 0 }?.let {
            context.put("last_sync", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALIAN).format(Date(it)))
        }
        return context
    }

    private fun renderPending() {
        // Hidden when the count is zero; otherwise shows the pluralized count.
        val n = ReportQueue(this).pendingCount
        findViewById<TextView>(R.id.report_pending).apply {
            visibility = if (n > 0) View.VISIBLE else View.GONE
            text = resources.getQuantityString(R.plurals.report_pending, n, n)
        }
    }

    /** Display name and byte size of a picked/selected uri, best-effort. */
    private fun describe(uri: Uri): Pair<String, Long> = runCatching {
        // A null SIZE becomes 0. An empty cursor, a null cursor or an exception falls back to the
        // uri's last path segment with size 0.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() to if (c.isNull(1)) 0L else c.getLong(1) else null }
    }.getOrNull() ?: (uri.lastPathSegment.orEmpty() to 0L)

    companion object {
        /** Optional package-name hint, preselecting the app picker. */
        const val EXTRA_PACKAGE = "package"

        private const val REQUEST_PICK = 41
        // Checked in add before the size check.
        private const val MAX_ATTACHMENTS = 6
        private const val MAX_ATTACHMENT_MB = 15
        // How many of the newest images the strip queries.
        private const val RECENT_LIMIT = 12
        // Edge length, in pixels, of the square size requested for each thumbnail.
        private const val THUMB_PX = 320

        // With a null packageName, the extra reads back as null and onCreate falls back to the
        // last launched package.
        fun intent(context: Context, packageName: String? = null): Intent =
            Intent(context, ReportActivity::class.java).putExtra(EXTRA_PACKAGE, packageName)
    }
}
