package it.dorledor.fleetagent

import java.io.IOException

/** Errore HTTP restituito dal server, con il codice di stato e un messaggio leggibile. */
class ApiException(val status: Int, message: String) : IOException(message)
