package it.dorledor.fleetagent.policy

import android.telephony.data.ApnSetting
import org.json.JSONArray
import org.json.JSONObject

object ApnPolicy {

    fun parse(array: JSONArray?): List<ApnEntry> {
        if (array == null) return emptyList()
        return (0 until array.length())
            .mapNotNull { array.optJSONObject(it)?.toApnEntry() }
            .filter { it.isValid() }
    }

    fun typeBitmask(types: List<String>): Int {
        var mask = 0
        for (type in types) {
            mask = mask or when (type) {
                "default" -> ApnSetting.TYPE_DEFAULT
                "mms" -> ApnSetting.TYPE_MMS
                "supl" -> ApnSetting.TYPE_SUPL
                "dun" -> ApnSetting.TYPE_DUN
                "ia" -> ApnSetting.TYPE_IA
                else -> 0
            }
        }
        return mask
    }

    fun protocol(value: String): Int = when (value) {
        "IP" -> ApnSetting.PROTOCOL_IP
        "IPV6" -> ApnSetting.PROTOCOL_IPV6
        else -> ApnSetting.PROTOCOL_IPV4V6
    }

    fun authType(value: String): Int = when (value) {
        "pap" -> ApnSetting.AUTH_TYPE_PAP
        "chap" -> ApnSetting.AUTH_TYPE_CHAP
        "pap_or_chap" -> ApnSetting.AUTH_TYPE_PAP_OR_CHAP
        else -> ApnSetting.AUTH_TYPE_NONE
    }

    fun toApnSetting(entry: ApnEntry): ApnSetting =
        ApnSetting.Builder()
            .setEntryName(entry.name)
            .setApnName(entry.apn)
            .setOperatorNumeric(entry.operatorNumeric)
            .setApnTypeBitmask(typeBitmask(entry.types))
            .setProtocol(protocol(entry.protocol))
            .setRoamingProtocol(protocol(entry.protocol))
            .setAuthType(authType(entry.auth))
            .apply {
                if (entry.username.isNotBlank()) setUser(entry.username)
                if (entry.password.isNotBlank()) setPassword(entry.password)
            }
            .setCarrierEnabled(true)
            .build()

    private fun JSONObject.toApnEntry(): ApnEntry {
        val typesArray = optJSONArray("types")
        return ApnEntry(
            name = optString("name").trim(),
            apn = optString("apn").trim(),
            mcc = optString("mcc").trim(),
            mnc = optString("mnc").trim(),
            types = typesArray?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList(),
            protocol = optString("protocol", ""),
            auth = optString("auth", "none"),
            username = optString("username").takeIf { it != "null" }.orEmpty(),
            password = optString("password").takeIf { it != "null" }.orEmpty(),
        )
    }
}
