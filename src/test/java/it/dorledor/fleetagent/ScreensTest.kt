package it.dorledor.fleetagent

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun messageOpensFromCommandIntent() {
        val intent = MessageActivity.intent(context, "Riavviare entro sera", System.currentTimeMillis(), 7)
        val activity = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        assertEquals("Riavviare entro sera", activity.findViewById<TextView>(R.id.message_text).text.toString())
    }
}
