/*
 * Reads the device's SIM, subscriber and cell identifiers once and exposes them as a list of
 * SimInfo records. The first call to invoke() builds the single instance, and its init block fills
 * the shared TelInfo: first from the plain TelephonyManager getters for the default SIM, then
 * through reflection on int-slot overloads of the same getters for the second SIM. Second-SIM
 * fields are read only when the reflective state probe reports a usable card. Every reflective
 * failure becomes SlotMethodNotFoundException, which init catches and prints. Nothing re-reads the
 * data later, so telInfo always reflects the moment the singleton was created.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.telephoney

import android.content.Context
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.telephoney.model.SimInfo
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.telephoney.model.TelInfo
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp

/**
 * The constructor is private, so the only way to get an instance, and to trigger the data
 * collection in init, is the companion's invoke().
 */
class TelephonyService private constructor() {

    companion object {
        @Volatile
        private var instance: TelephonyService? = null
        /**
         * Lives in the companion rather than the instance, so init, getSIMStateBySlot and the
         * telInfo getter all read and write this one object.
         */
        private var mTelInfo = TelInfo()
        /**
         * Double-checked locking: the unsynchronized read serves later calls cheaply, and the
         * second null check inside the lock stops two racing first callers from both running init.
         */
        operator fun invoke(): TelephonyService =
                instance ?: synchronized(this) {
                    instance ?: TelephonyService()
                            .also { instance = it }
                }

        /**
         * These names are looked up by reflection with a single int parameter, so each must match
         * a public method of the runtime TelephonyManager class exactly.
         */
        private const val METHOD_NAME_GET_SIM_SERIAL_NUMBER = "getSimSerialNumber"
        private const val METHOD_NAME_GET_LINE_1_NUMBER = "getLine1Number"
        private const val METHOD_NAME_GET_NETWORK_COUNTRY_ISO = "getNetworkCountryIso"
        private const val METHOD_NAME_GET_SIM_OPERATOR = "getSimOperator"
        private const val METHOD_NAME_GET_SIM_OPERATOR_NAME = "getSimOperatorName"
        private const val METHOD_NAME_GET_NETWORK_OPERATOR_NAME = "getNetworkOperatorName"
        private const val METHOD_NAME_GET_DEVICE_ID = "getDeviceId"
        private const val METHOD_NAME_GET_CELL_LOCATION = "getCellLocation"
        private const val METHOD_NAME_GET_SIM_STATE = "getSimState"
        private const val METHOD_NAME_GET_GET_SUBSCRIBER_ID = "getSubscriberId"
    }
    init {

        val telephonyManager = MobileNumberTrackerApp.instance.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        mTelInfo.sim1Iccid = telephonyManager.simSerialNumber
        mTelInfo.sim1Imsi = telephonyManager.subscriberId
        mTelInfo.sim1Spn = telephonyManager.simOperatorName
        mTelInfo.sim1MccMnc = telephonyManager.simOperator
        // The SIM operator is MCC (three digits) followed by MNC.
        mTelInfo.sim1Mcc = mTelInfo.sim1MccMnc?.take(3)
        // For example an operator string of "310260" gives MCC "310" and MNC "260"; a null
        // operator leaves both null.
        mTelInfo.sim1Mnc = mTelInfo.sim1MccMnc?.drop(3)
        mTelInfo.sim1Msisdn = telephonyManager.line1Number

        mTelInfo.sim1Imei = telephonyManager.deviceId

        // Cell location is read only for GSM phones; for other phone types sim1Lac and sim1_CellID
        // keep whatever TelInfo already held.
        if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            val cellLocation = telephonyManager.cellLocation as GsmCellLocation?
            mTelInfo.sim1Lac = cellLocation?.lac.toString()
            mTelInfo.sim1_CellID = cellLocation?.cid.toString()
        }

        // These defaults are set before the slot probe so that a probe that throws leaves SIM2
        // marked not ready and the second block below is skipped.
        mTelInfo.imsiSIM2 = null
        mTelInfo.isSIM1Ready = telephonyManager.simState == TelephonyManager.SIM_STATE_READY
        mTelInfo.isSIM2Ready = false
        // Slot index 1 is used for every second-SIM read in this block.
        mTelInfo.sim1State = simState(telephonyManager.simState)

        try {

            mTelInfo.isSIM2Ready = getSIMStateBySlot(
                    MobileNumberTrackerApp.instance.applicationContext,
                    METHOD_NAME_GET_SIM_STATE, 1)


        } catch (e: SlotMethodNotFoundException) {
            e.printStackTrace()
        }

        if (mTelInfo.isSIM2Ready) {
            // All second-SIM reads share one try, so if one call throws, the fields assigned
            // before it keep their values and the ones after it stay unset.
            try {

                mTelInfo.imsiSIM2 = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_GET_SUBSCRIBER_ID, 1)
                mTelInfo.sim2Iccid = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_SIM_SERIAL_NUMBER, 1)
                mTelInfo.sim2Imsi = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_GET_SUBSCRIBER_ID, 1)
                mTelInfo.sim2Spn = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_SIM_OPERATOR_NAME, 1)
                mTelInfo.sim2MccMnc = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_SIM_OPERATOR, 1)
                mTelInfo.sim2Mcc = mTelInfo.sim2MccMnc?.take(3)
                mTelInfo.sim2Mnc = mTelInfo.sim2MccMnc?.drop(3)
                mTelInfo.sim2Msisdn = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_LINE_1_NUMBER, 1)
                mTelInfo.sim2Imei = getStringBySlot(
                        MobileNumberTrackerApp.instance.applicationContext,
                        METHOD_NAME_GET_DEVICE_ID, 1)

                if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    val objCellLocation = getCellLocBySlot(
                            MobileNumberTrackerApp.instance.applicationContext,
                            METHOD_NAME_GET_CELL_LOCATION, 1)

                    if (objCellLocation != null) {
                        mTelInfo.sim2Lac = objCellLocation.lac.toString()
                        mTelInfo.sim2_CellID = objCellLocation.cid.toString()
                    }
                }

                println("!")

            }catch (e: SlotMethodNotFoundException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Turns a TelephonyManager SIM state code into a label; an unlisted code such as 11 yields
     * "??? 11".
     */
    private fun simState(simState: Int): String {
        return when (simState) {
            TelephonyManager.SIM_STATE_ABSENT -> "ABSENT"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "NETWORK_LOCKED"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "REQUIRED"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK_REQUIRED"
            TelephonyManager.SIM_STATE_READY -> "READY"
            TelephonyManager.SIM_STATE_UNKNOWN -> "UNKNOWN"
            TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "CARD_IO_ERROR"
            TelephonyManager.SIM_STATE_NOT_READY -> "NOT_READY"
            TelephonyManager.SIM_STATE_PERM_DISABLED -> "PERM_DISABLED"
            else -> "??? $simState"
        }
    }

    /**
     * Carries only the name of the reflected method that failed; the original cause is printed by
     * the caller before this is thrown.
     */
    private class SlotMethodNotFoundException internal constructor(info: String) :
            Exception(info) {
        companion object {
            private const val serialVersionUID = -996812356902545308L
        }
    }

    /**
     * Calls the given TelephonyManager method with the slot index by reflection.
     *
     * @param slotID the SIM slot index
     * @return the method's result as text, or null
     * @throws SlotMethodNotFoundException when the method cannot be found or invoked.
     */
    private fun getStringBySlot(context: Context, predictedMethodName: String,
                                  slotID: Int): String? {

        // Class.forName on the runtime class name resolves the actual implementation class, and
        // getMethod also finds public methods inherited from TelephonyManager.
        var result: String? = null

        val telephonyClass: Class<*>

        val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        try {
            telephonyClass = Class.forName(telephonyManager.javaClass.name)

            // Only a public method taking a single int slot index matches.
            val method = telephonyClass.getMethod(predictedMethodName,
                    Integer.TYPE)
            // A null return from the invoked method stays null; any other object is converted with
            // toString().
            result = method.invoke(telephonyManager, slotID)?.toString()

        } catch (e: Exception) {
            e.printStackTrace()
            throw SlotMethodNotFoundException(predictedMethodName)
        }

        return result

    }


    /**
     * Same reflective lookup as getStringBySlot, but returns the result as a GsmCellLocation; a
     * null result is returned as null rather than thrown.
     */
    private fun getCellLocBySlot(context: Context, predictedMethodName: String,
                                 slotID: Int): GsmCellLocation? {

        var cellLocation: GsmCellLocation? = null

        val telephonyClass: Class<*>

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        try {
            telephonyClass = Class.forName(telephonyManager.javaClass.name)
            val method = telephonyClass.getMethod(predictedMethodName,
                    Integer.TYPE)
            val location = method.invoke(telephonyManager, slotID)

            if (location != null) {
                // A result of another type fails this cast, and that is reported as
                // SlotMethodNotFoundException too.
                cellLocation = location as GsmCellLocation
            }

        } catch (e: Exception) {
            e.printStackTrace()
            throw SlotMethodNotFoundException(predictedMethodName)
        }

        return cellLocation

    }

    /**
     * Besides returning readiness, this writes the label for the second slot's state into
     * mTelInfo.sim2State as a side effect.
     */
    private fun getSIMStateBySlot(context: Context, predictedMethodName: String,
                                  slotID: Int): Boolean {

        var isReady = false

        val telephonyClass: Class<*>

        val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        try {
            telephonyClass = Class.forName(telephonyManager.javaClass.name)

            val method = telephonyClass.getMethod(predictedMethodName,
                    Integer.TYPE)

            // A null result returns false at once, before sim2State is set.
            val state = method.invoke(telephonyManager, slotID) ?: return false

            // The result is parsed from its text, so a non-numeric value ends up as
            // SlotMethodNotFoundException.
            val stateCode = Integer.parseInt(state.toString())

            // The state label is stored before the readiness check, so an absent card still
            // records "ABSENT".
            mTelInfo.sim2State = simState(stateCode)

            // Any state other than absent or unknown counts as a usable second SIM
            if (stateCode != TelephonyManager.SIM_STATE_ABSENT && stateCode != TelephonyManager.SIM_STATE_UNKNOWN)
                isReady = true

        } catch (e: Exception) {
            e.printStackTrace()
            throw SlotMethodNotFoundException(predictedMethodName)
        }

        return isReady

    }


    /**
     * Prints every public method name of the runtime TelephonyManager class with its declaring
     * class; only ClassNotFoundException is caught here.
     */
    fun printTelephonyManagerMethodNamesForThisDevice(context: Context) {

        val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            println("-------------------------------")
            val telephonyClass = Class.forName(telephonyManager.javaClass.name)
            val methods = telephonyClass.methods
            for (method in methods) {
                println(
                        ("\n" + method.name + " declared by "
                                + method.declaringClass))
            }
            println("-------------------------------")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

    }


    /**
     * Builds a new list on each access, so callers get a fresh copy and may get an empty list when
     * neither SIM qualifies.
     */
    val telInfo: List<SimInfo> get() {
        val sims = ArrayList<SimInfo>()
        // The first SIM is listed only when its state is READY and it reported a non-empty line
        // number; a null or empty number excludes it.
        if (mTelInfo.isSIM1Ready && mTelInfo.sim1Msisdn?.isNotEmpty() == true) {
            sims.add(
                    SimInfo(mTelInfo.sim1Iccid, mTelInfo.sim1Imei,
                            mTelInfo.sim1Imsi, mTelInfo.sim1Lac, mTelInfo.sim1Lai,
                            mTelInfo.sim1Mcc, mTelInfo.sim1MccMnc, mTelInfo.sim1Mnc,
                            mTelInfo.sim1Msisdn, mTelInfo.sim1Spn, mTelInfo.sim1State,
                            mTelInfo.sim1_CellID)
            )
        }

        // The second SIM needs three conditions at once: the dual-SIM flag, a usable state from
        // the slot probe, and a non-empty line number.
        if (mTelInfo.isDualSIM && mTelInfo.isSIM2Ready && mTelInfo.sim2Msisdn?.isNotEmpty() == true) {

            sims.add(
                    SimInfo(mTelInfo.sim2Iccid, mTelInfo.sim2Imei,
                            mTelInfo.sim2Imsi, mTelInfo.sim2Lac, mTelInfo.sim2Lai,
                            mTelInfo.sim2Mcc, mTelInfo.sim2MccMnc, mTelInfo.sim2Mnc,
                            mTelInfo.sim2Msisdn, mTelInfo.sim2Spn, mTelInfo.sim2State,
                            mTelInfo.sim2_CellID)
            )
        }

        return sims

    }
}
