package it.dorledor.fleetagent.policy

data class ApnEntry(
    val name: String,
    val apn: String,
    val mcc: String,
    val mnc: String,
    val types: List<String>,
    val protocol: String = "",
    val auth: String = "none",
    val username: String = "",
    val password: String = "",
) {
    val operatorNumeric: String get() = mcc + mnc

    fun isValid(): Boolean =
        name.isNotBlank() && apn.isNotBlank() &&
            Regex("\\d{3}").matches(mcc) && Regex("\\d{2,3}").matches(mnc) &&
            ApnPolicy.typeBitmask(types) != 0
}
