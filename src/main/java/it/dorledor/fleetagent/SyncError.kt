package it.dorledor.fleetagent

import androidx.annotation.StringRes
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Categoria dell'ultimo problema di sincronizzazione, espressa in termini che l'utente può capire (nessun codice brutto, nessun stack trace), con titolo e testo da mostrare.
 */
enum class SyncError(val key: String, @StringRes val titleRes: Int, @StringRes val bodyRes: Int) {
    Network("network", R.string.err_network_title, R.string.err_network_body),
    Tls("tls", R.string.err_tls_title, R.string.err_tls_body),
    Unauthorized("unauthorized", R.string.err_unauthorized_title, R.string.err_unauthorized_body),
    Enrollment("enrollment", R.string.err_enrollment_title, R.string.err_enrollment_body),
    Server("server", R.string.err_server_title, R.string.err_server_body),
    Other("other", R.string.err_other_title, R.string.err_other_body);

    companion object {
        /**
         * A null or unknown key maps to Other.
         */
        fun fromKey(key: String?): SyncError = entries.find { it.key == key } ?: Other

        /**
         * Riconosce la categoria di [error] attraversando i primi anelli della catena delle cause alla ricerca della causa radice (spesso un'eccezione più generica avvolge l'errore di rete vero e proprio).
         */
        fun classify(error: Throwable, duringEnrollment: Boolean): Pair<SyncError, Int> {
            if (error is ApiException) {
                val kind = when {
                    // 401 is checked first, so it stays Unauthorized even during enrollment.
                    error.status == 401 -> Unauthorized
                    // Outside enrollment, any other 4xx falls through to Other.
                    error.status in 400..499 && duringEnrollment -> Enrollment
                    error.status >= 500 -> Server
                    else -> Other
                }
                // The HTTP status is kept only for ApiException. Every other category reports 0.
                return kind to error.status
            }

            // At most five links are checked: the error plus four causes. The outermost match
            // wins, and an ApiException found among the causes is not recognised.
            generateSequence(error) { it.cause }.take(5).forEach { cause ->
                when (cause) {
                    is SSLException -> return Tls to 0
                    is UnknownHostException,
                    is ConnectException,
                    is SocketTimeoutException,
                    is NoRouteToHostException -> return Network to 0
                }
            }
            return Other to 0
        }
    }
}
