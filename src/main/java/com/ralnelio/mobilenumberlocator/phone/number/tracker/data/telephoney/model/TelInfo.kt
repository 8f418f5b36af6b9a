/*
 * Collects telephony values for up to two SIM slots as nullable strings, plus two readiness flags.
 * Dual-SIM status is derived from whether a second IMSI is present. toString summarises only the
 * IMSI and readiness fields.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.telephoney.model

class TelInfo {
    var sim1State: String? = null
    var sim2State: String? = null
    var sim1Iccid: String? = null
    var sim2Iccid: String? = null
    /**
     * IMSI for SIM1
     */
    var sim1Imsi: String? = null
    /**
     * This is the field isDualSIM checks. Setting only sim2Imsi leaves isDualSIM false.
     */
    var imsiSIM2: String? = null
    var sim2Imsi: String? = null
    var sim1Spn: String? = null
    var sim2Spn: String? = null
    var sim1Mcc: String? = null
    var sim2Mcc: String? = null
    var sim1Mnc: String? = null
    var sim2Mnc: String? = null
    var sim1MccMnc: String? = null
    var sim2MccMnc: String? = null
    var sim1Msisdn: String? = null
    var sim2Msisdn: String? = null
    var sim1Imei: String? = null
    var sim2Imei: String? = null
    /**
     * Sim 1 LAI Location Area Identity
     */
    var sim1Lai: String? = null
        private set
    var sim2Lai: String? = null
        private set
    /**
     * Location Area Code
     */
    var sim1Lac: String? = null
    var sim2Lac: String? = null
    var sim1_CellID: String? = null
    var sim2_CellID: String? = null
    /**
     * Both flags start false and change only through callers. isDualSIM does not look at them.
     */
    var isSIM1Ready = false
    var isSIM2Ready = false
    /**
     * True exactly when imsiSIM2 is non-null, even if it holds an empty string.
     */
    val isDualSIM: Boolean
        get() = imsiSIM2 != null

    /**
     * String concatenation prints null fields as the text null. All other SIM fields are left out.
     */
    override fun toString(): String {
        return "XXXXXXXXXXXXXXXX TelInfo{" +
                "imsiSIM1='" + sim1Imsi + '\'' +
                ", imsiSIM2='" + imsiSIM2 + '\'' +
                ", isSIM1Ready=" + isSIM1Ready +
                ", isSIM2Ready=" + isSIM2Ready +
                '}'
    }
}
