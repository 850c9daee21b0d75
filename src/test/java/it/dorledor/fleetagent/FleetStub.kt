package it.dorledor.fleetagent

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs stubs/FleetServer.java in its own JVM on a free loopback port, with a fresh data folder. */
class FleetStub(val code: String = "CODE-1234") : AutoCloseable {
    val data: File = Files.createTempDirectory("fleet").toFile()
    val log = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/FleetServer.java",
        "--port", "0", "--data", data.path, "--code", code,
    ).redirectErrorStream(true).start()
    val url: String

    init {
        val reader = process.inputStream.bufferedReader()
        val first = reader.readLine()
        url = "http://" + Regex("127\\.0\\.0\\.1:\\d+").find(first)!!.value
        thread(isDaemon = true) { runCatching { reader.forEachLine { log.add(it) } } }
    }

    fun file(name: String) = File(data, name)
    fun lines(name: String): List<String> = file(name).takeIf { it.exists() }?.readLines().orEmpty()
    /** Puts [bytes] under DIR/files/[name] for the server to serve, and returns their SHA-256 in hex. */
    fun serve(name: String, bytes: ByteArray): String {
        File(data, "files/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
    fun queue(vararg commands: String) = file("commands.jsonl").appendText(commands.joinToString("\n", postfix = "\n"))

    override fun close() {
        process.destroy()
        stopServices()
    }
}

/** Gives [pkg] an activity with a launcher entry, so getLaunchIntentForPackage finds it. */
fun addLauncherActivity(pkg: String): ComponentName {
    val main = ComponentName(pkg, "$pkg.Main")
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    return main
}

/**
 * Starts AgentService as the system would for [AgentService.start] / syncNow, on a device that has
 * an ANDROID_ID as real ones do (Robolectric's has none).
 */
fun startService(): ServiceController<AgentService> {
    val context = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    return Robolectric.buildService(AgentService::class.java).create().startCommand(0, 1).also { started.add(it) }
}

private val started = mutableListOf<ServiceController<AgentService>>()

/**
 * Destroys the services [startService] started and waits for their sync threads to end, so no
 * cycle still runs while Robolectric sets up the next test (its Android calls fail in that gap).
 */
fun stopServices() {
    started.onEach { it.destroy() }.clear()
    Thread.getAllStackTraces().keys.filter { it.name == "agent-sync" }.forEach { it.join(30_000) }
}

/** Idles the main looper until [check] holds; the sync worker runs on its own thread meanwhile. */
fun awaitTrue(timeoutMs: Long = 20_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(50)
    }
}
