package it.dorledor.fleetagent

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Input di configurazione (server e codice di enrollment) normalizzati e validati
 * lato app:
 *  - server: scheme http(s) obbligatorio (se manca, https:// di default);
 *  - codici copia-incollati con spazi/a-capo inattesi (es. da email/chat).
 */
object EnrollmentInput {
    /** Aggiunge https:// se il server non dichiara uno scheme; toglie gli slash finali. */
    fun normalizeServer(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.contains("://")) {
            return trimmed.trimEnd('/')
        }
        return "https://${trimmed.trimEnd('/')}"
    }

    enum class ServerCheck { Valid, Empty, Invalid }

    fun checkServer(raw: String): ServerCheck = when {
        raw.isBlank() -> ServerCheck.Empty
        isHttpUrl(normalizeServer(raw)) -> ServerCheck.Valid
        else -> ServerCheck.Invalid
    }

    /** Rimuove qualunque spaziatura interna (un token di enrollment non ne ha). */
    fun normalizeCode(raw: String): String = raw.filterNot { it.isWhitespace() }

    /** true se il valore è un URL http(s) con host non vuoto. */
    fun isHttpUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https")) return false
        // without a parsed host (e.g. bare host:port) fall back to the raw authority
        return !(uri.host ?: uri.rawAuthority).isNullOrBlank()
    }

    /**
     * Host di un URL server in modo leggibile (senza scheme/path), con fallback
     * se l'URL non è parseabile; stringa vuota se l'URL è assente o vuoto.
     */
    fun host(url: String?): String {
        if (url.isNullOrBlank()) return ""
        runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        return url.substringAfter("://").substringBefore('/')
    }

    data class EnrollmentLink(
        val server: String,
        val token: String,
        val organization: String?,
    )

    /**
     * Riconosce un codice QR di registrazione, preso da:
     *  - una pagina di registrazione: https://server/registra/<token>
     *  - il deep link fleetagent://enroll?server=...&token=...[&org=...]
     *  - il JSON di provisioning (server_url, enrollment_token, organization)
     * Restituisce null se nessuno dei formati riconosciuti corrisponde.
     */
    fun parseEnrollmentCode(raw: String): EnrollmentLink? {
        val text = raw.trim()
        val link = when {
            text.startsWith("{") -> fromProvisioningJson(text)
            text.startsWith("fleetagent://", ignoreCase = true) -> fromDeepLink(text)
            else -> fromEnrollmentPage(text)
        } ?: return null
        // tolerate a trailing slash on the server
        val server = link.server.trim().trimEnd('/')
        val token = normalizeCode(link.token)
        if (token.isEmpty() || !isHttpUrl(server)) return null
        return link.copy(
            server = server,
            token = token,
            organization = link.organization?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /** fleetagent://enroll?server=URL&token=XYZ[&org=Name] */
    private fun fromDeepLink(text: String): EnrollmentLink? {
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        if (uri.host != "enroll") return null
        val query = queryParameters(uri.rawQuery)
        val server = query["server"] ?: return null
        val token = query["token"] ?: return null
        return EnrollmentLink(server, token, query["org"])
    }

    /** https://<server>/registra/<token> — il token è il segmento dopo l'ultimo "registra". */
    private fun fromEnrollmentPage(text: String): EnrollmentLink? {
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        if (!isHttpUrl(text)) return null
        val segments = uri.rawPath.orEmpty().split('/')
        val marker = segments.lastIndexOf("registra")
        val token = segments.getOrNull(marker + 1)?.takeIf { marker >= 0 && it.isNotEmpty() } ?: return null
        val basePrefix = segments.take(marker).joinToString(separator = "/")
        return EnrollmentLink("${uri.scheme}://${uri.rawAuthority}$basePrefix", decode(token), null)
    }

    /** Estrazione dei campi stringa semplice dal payload JSON. */
    private fun jsonField(text: String, name: String): String? =
        Regex("\"$name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(text)
            ?.groupValues?.get(1)
            ?.replace("\\/", "/")
            ?.replace("\\\"", "\"")

    /** JSON di provisioning: server_url + enrollment_token + organization. */
    private fun fromProvisioningJson(text: String): EnrollmentLink? {
        val server = jsonField(text, "server_url") ?: return null
        val token = jsonField(text, "enrollment_token") ?: return null
        return EnrollmentLink(server, token, jsonField(text, "organization"))
    }

    private fun queryParameters(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&')
            .filter { it.contains('=') }
            .associate { part ->
                decode(part.substringBefore('=')) to decode(part.substringAfter('='))
            }

    private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)
}
