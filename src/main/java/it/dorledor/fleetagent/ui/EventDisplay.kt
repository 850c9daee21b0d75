package it.dorledor.fleetagent.ui

import it.dorledor.fleetagent.R

/**
 * Turns a fleet event into a displayable kind.
 *
 * The switch keys on the event `type` string.
 */
object EventDisplay {

    /** Which glyph represents the event. */
    enum class Icon(val drawable: Int) {
        Enrolled(R.drawable.ic_check_circle),
        Provisioned(R.drawable.ic_qr_code),
        Warning(R.drawable.ic_exclamation_triangle),
        Failed(R.drawable.ic_exclamation_circle),
        Policy(R.drawable.ic_adjustments),
        Download(R.drawable.ic_arrow_down_tray),
        Trash(R.drawable.ic_trash),
        Command(R.drawable.ic_command),
        Document(R.drawable.ic_document),
        KioskPaused(R.drawable.ic_lock_open),
        Info(R.drawable.ic_information_circle),
    }

    /** The event title, or a command title derived from its payload. */
    sealed interface Text {
        /** A localized resource, formatted with at most one argument. */
        data class Resource(val res: Int, val argument: String? = null) : Text

        /** The type token of a `Comando <type> ...` message. */
        data class Command(val type: String) : Text

        /** The stored message, shown verbatim. */
        data class Stored(val message: String) : Text
    }

    /**
     * Prefix match, and the first match wins. Any subtype of a listed prefix gets the same icon.
     */
    fun icon(type: String): Icon = when {
        type.startsWith("agent.enrolled") -> Icon.Enrolled
        type.startsWith("agent.provisioned") -> Icon.Provisioned
        type.startsWith("agent.unauthorized") -> Icon.Warning
        type.startsWith("policy.updated") -> Icon.Policy
        type.startsWith("app.download") -> Icon.Download
        type.startsWith("app.uninstall") -> Icon.Trash
        type.startsWith("app.confirmation_required") -> Icon.Warning
        type.startsWith("app.enforce_failed") -> Icon.Failed
        type.startsWith("command.received") -> Icon.Command
        // This must stay above the broader "file." prefix, or removals would show the Document
        // icon.
        type.startsWith("file.removed") -> Icon.Trash
        type.startsWith("file.") || type.startsWith("logs.requested") -> Icon.Document
        type.startsWith("kiosk.paused") -> Icon.KioskPaused
        else -> Icon.Info
    }

    /** The human title: paraphrased where the payload is routine, verbatim where it carries context. */
    fun text(type: String, message: String): Text = when {
        // Types not listed here, agent.enrolled among them, fall through to the stored message
        // verbatim.
        type.startsWith("agent.provisioned") -> Text.Resource(R.string.event_provisioned)
        type.startsWith("agent.unauthorized") -> Text.Resource(R.string.event_unauthorized)
        type.startsWith("policy.updated") -> Text.Resource(R.string.event_policy_updated)
        // The argument is the text before the first colon, so "pkg: reason" gives "pkg". With no
        // colon, the whole trimmed message is used.
        type.startsWith("app.confirmation_required") ->
            Text.Resource(R.string.event_confirmation_required, message.substringBefore(':').trim())
        // "Comando reboot now" gives "reboot". Without the prefix, the message's first word is
        // used. An empty message gives "".
        type.startsWith("command.received") -> Text.Command(commandType(message))
        else -> Text.Stored(message)
    }

    /** The type token in a stored "Comando <type> ..." message. */
    fun commandType(message: String): String =
        message.removePrefix("Comando ").substringBefore(' ').trim()
}
