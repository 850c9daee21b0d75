package it.dorledor.fleetagent

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start here: the launcher activity under Robolectric, enrolled through a link against the
 * fleet server at -Dfleet.server (with -Dfleet.code), or a stubs/ server of its own; it drives
 * AgentService's cycles and saves the dashboard as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun enrollsByLinkAndShowsDashboard() {
        val own = if (System.getProperty("fleet.server").isNullOrBlank()) FleetStub() else null
        val server = own?.url ?: System.getProperty("fleet.server")
        val code = own?.code ?: System.getProperty("fleet.code", "CODE-1234")
        try {
            val link = Uri.parse("fleetagent://enroll?server=${Uri.encode(server)}&token=$code&org=Demo")
            val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
            val activity = controller.get()
            activity.findViewById<FrameLayout>(R.id.root).findViewById<View>(R.id.sheet_primary).performClick()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertTrue(started.component!!.className.endsWith("AgentService"))
            startService()
            val prefs = AgentPrefs(activity)
            awaitTrue { prefs.isEnrolled && prefs.lastSyncAt > 0 }
            assertTrue(activity.findViewById<View>(R.id.dashboard).isShown)
            own?.let { stub -> awaitTrue { stub.log.any { it.startsWith("POST /api/v1/device/events") } } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            activity.findViewById<FrameLayout>(R.id.root).findViewById<View>(R.id.sheet_primary)?.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            own?.log?.forEach(::println)
            own?.close()
        }
    }
}
