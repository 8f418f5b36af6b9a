/*
 * Mutable holder for one SIM's identifiers and network codes, each a nullable String that defaults
 * to null, so any value the caller never sets stays null.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.telephoney.model

data class SimInfo(
    var ICCID : String? = null,
    var IMEI : String? = null,
    var IMSI : String? = null,
    var LAC : String? = null,
    var LAI : String? = null,
    var MCC :  String? = null,
    var MCC_MNC :  String? = null,
    var MNC :  String? = null,
    var MSISDN :  String? = null,
    var SPN :  String? = null,
    var STATE : String? = null,
    var CELL_ID : String? = null

)
