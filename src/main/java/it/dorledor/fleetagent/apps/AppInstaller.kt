/*
 * Installs an APK by streaming it into a full-install PackageInstaller session and committing it,
 * and uninstalls a package by name. Both paths give the system an IntentSender that broadcasts to
 * InstallResultReceiver, carrying the package, version code and operation under the EXTRA_ keys
 * below. An install runs in a fixed order: create the session, open it, write and fsync the APK,
 * then commit.
 */
package it.dorledor.fleetagent.apps

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * Installazione e disinstallazione via `PackageInstaller`.
 */
object AppInstaller {

    /** Sessione di scrittura streaming dell'APK e poi commit. */
    @Throws(IOException::class)
    fun install(context: Context, apk: File, packageName: String, versionCode: Long) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(packageName)
                // Declares the staged size up front; the same length is passed to openWrite so the
                // single "base.apk" entry covers the whole file.
                setSize(apk.length())
                // Below API S this request is not made, so the system may ask for confirmation,
                // which reaches the receiver as STATUS_PENDING_USER_ACTION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Nessuna conferma utente, dove il sistema lo consente.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        // The session id is also used as the PendingIntent request code, so separate install
        // sessions get separate status intents.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                apk.inputStream().use { source ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        source.copyTo(out, bufferSize = 64 * 1024)
                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(out)
                    }
                }
            } catch (e: IOException) {
                // A failed copy drops the session and its staged bytes.
                session.abandon()
                throw e
            }
            // Reached only after a complete copy; the outcome arrives later as a broadcast, not as
            // a return value.
            session.commit(statusReceiver(context, sessionId, packageName, versionCode, "install"))
        }
    }

    fun uninstall(context: Context, packageName: String) {
        // The request code is the package name's hash and the version code is 0, because an
        // uninstall has no version.
        context.packageManager.packageInstaller.uninstall(
            packageName,
            statusReceiver(context, packageName.hashCode(), packageName, 0L, "uninstall"),
        )
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code instead of keeping stale ones.
     */
    private fun statusReceiver(
        context: Context,
        requestCode: Int,
        packageName: String,
        versionCode: Long,
        operation: String,
    ): IntentSender = PendingIntent
        .getBroadcast(
            context,
            requestCode,
            Intent(context, InstallResultReceiver::class.java)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_VERSION_CODE, versionCode)
                .putExtra(EXTRA_OPERATION, operation),
            // MUTABLE obbligatorio: il sistema aggiunge gli extra di esito (STATUS, INTENT).
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        .intentSender

    const val EXTRA_PACKAGE = "package"
    const val EXTRA_VERSION_CODE = "version_code"
    const val EXTRA_OPERATION = "operation"
}
