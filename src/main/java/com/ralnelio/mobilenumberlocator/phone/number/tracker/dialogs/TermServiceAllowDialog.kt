/*
 * A dialog built from dialog_term_service_allow whose Allow and Decline buttons both go through
 * answer, which closes it and reports the choice.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.listener.OnAllowTermServices

/** Shows the terms of service; Allow or Decline goes to listener, then the dialog closes. */
class TermServiceAllowDialog(private val listener: OnAllowTermServices? = null) : BaseDialogFragment() {

    /**
     * The base class reads this flag; here it is set to true.
     */
    override val closesWhenRestored = true

    override fun getLayoutResource() = R.layout.dialog_term_service_allow

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_allow).setOnClickListener { answer(true) }
        view.findViewById<Button>(R.id.btn_decline).setOnClickListener { answer(false) }
    }

    /**
     * true means Allow and false means Decline. The dialog is dismissed before reporting, and a
     * null listener hears nothing, as with a dialog created without an argument.
     */
    private fun answer(allow: Boolean) {
        dismiss()
        listener?.onTermServiceAllow(allow)
    }
}
