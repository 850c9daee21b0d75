package it.dorledor.fleetagent.policy

import org.json.JSONObject

// Restituisce null se il campo manca, e nullo, vuoto o vale la stringa "null".
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }
