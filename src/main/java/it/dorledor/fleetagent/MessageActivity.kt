/*
 * Shows one operator message whose text, receive time and notification id arrive as intent extras
 * built by the companion's intent(). onCreate wires the edge-to-edge insets and the divider
 * listeners, then bind fills the views. onNewIntent calls bind again, so a running instance
 * switches to the newer message. The acknowledge button cancels the message's notification and
 * closes the screen, and updateDivider shows the bottom divider only while text remains below the
 * visible area.
 */
package it.dorledor.fleetagent

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ScrollView
import android.widget.TextView
import it.dorledor.fleetagent.ui.RelativeTime
import it.dorledor.fleetagent.ui.dp
import it.dorledor.fleetagent.ui.goEdgeToEdge
import it.dorledor.fleetagent.ui.onBars

/**
 * Schermata dedicata a un messaggio dell'operatore, con il testo ricevuto
 * e il pulsante di conferma che chiude la relativa notifica.
 */
class MessageActivity : Activity() {

    /**
     * These keys link intent() to bind(), so renaming one side alone loses that extra.
     */
    companion object {
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_RECEIVED_AT = "received_at"
        private const val EXTRA_ID = "notification_id"

        /**
         * notificationId must be the id the notification was posted with, because the acknowledge
         * button cancels exactly that id.
         */
        fun intent(
            context: Context,
            text: String,
            receivedAt: Long,
            notificationId: Int,
        ): Intent = Intent(context, MessageActivity::class.java)
            .putExtra(EXTRA_TEXT, text)
            .putExtra(EXTRA_RECEIVED_AT, receivedAt)
            .putExtra(EXTRA_ID, notificationId)
    }

    /**
     * Both are assigned in onCreate before the listeners or bind can read them.
     */
    private lateinit var scroll: ScrollView
    private lateinit var bottomDivider: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        goEdgeToEdge(lightBars = true)
        scroll = findViewById(R.id.scroll)
        bottomDivider = findViewById(R.id.bottom_divider)

        val topBar = findViewById<View>(R.id.top_bar)
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val frame = findViewById<View>(R.id.frame)
        // The top bar takes the status-bar inset, the frame the side insets, and the bottom bar
        // keeps its own side and top padding plus 16 dp above the navigation-bar inset.
        frame.onBars { bars ->
            topBar.setPadding(0, bars.top, 0, 0)
            frame.setPadding(bars.left, 0, bars.right, 0)
            bottomBar.setPadding(
                bottomBar.paddingLeft,
                bottomBar.paddingTop,
                bottomBar.paddingRight,
                frame.dp(16) + bars.bottom,
            )
        }

        // Il divider della barra in fondo è visibile solo se c'è ancora
        // testo da far scorrere: senza overflow non separa niente.
        scroll.viewTreeObserver.addOnGlobalLayoutListener { updateDivider() }
        // Scrolling changes how much text is left below, so the divider is recomputed on every
        // scroll as well as after each layout pass.
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> updateDivider() }

        // Runs last, after the views and listeners that bind and updateDivider depend on are in
        // place.
        bind(intent)
    }

    /**
     * Replacing the stored intent keeps getIntent in line with the message now shown.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bind(intent)
    }

    private fun bind(intent: Intent) {
        // Without a receive time the current time is used, so the label reads as just received.
        val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
        val receivedAt = intent.getLongExtra(EXTRA_RECEIVED_AT, System.currentTimeMillis())
        // La notifica si chiude solo con la conferma di lettura.
        val notificationId = intent.getIntExtra(EXTRA_ID, text.hashCode())

        // A blank or missing organization name falls back to the app name.
        findViewById<TextView>(R.id.top_bar_title).text =
            AgentPrefs(this).organization?.takeIf { it.isNotBlank() }
                ?: getString(R.string.app_name)
        findViewById<TextView>(R.id.message_received).text =
            getString(R.string.message_received_at, RelativeTime.format(this, receivedAt))
        findViewById<TextView>(R.id.message_text).text = text
        // Resets the offset so a message bound into a reused screen starts at the top.
        scroll.scrollTo(0, 0)

        // The listener is replaced on every bind, so it always cancels the id of the message
        // currently shown.
        findViewById<View>(R.id.message_ack).setOnClickListener {
            getSystemService(NotificationManager::class.java).cancel(notificationId)
            finish()
        }

        // Il focus a11y cade sul titolo: il lettore legge l'intero
        // messaggio, non solo l'etichetta del pulsante.
        val title = findViewById<TextView>(R.id.message_title)
        // post defers the announcement and focus until the view has been laid out with the new
        // text.
        title.post {
            title.announceForAccessibility("${title.text}. $text")
            title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    /**
     * Overflow is content height plus bottom padding minus viewport height: with a 1200 px child,
     * 40 px padding and a 1000 px viewport it is 240, so at scrollY 100 the divider shows and at
     * 240 it hides.
     */
    private fun updateDivider() {
        val child = scroll.getChildAt(0) ?: return
        val scrollRange = child.height + scroll.paddingBottom
        val overflow = scrollRange - scroll.height
        bottomDivider.alpha = if (overflow - scroll.scrollY > 0) 1f else 0f
    }
}
