/*
 * A dialog built from dialog_contact_permission with one allow button that closes it and passes
 * control to the host activity.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment

/** Explains why contacts are needed; its button hands over to the host activity's onAllow. */
class ContactPermissionDialog : BaseDialogFragment() {

    /**
     * The host activity implements this to hear that allow was tapped.
     */
    interface ContactPermissionDialogListener {
        fun onAllow()
    }

    override fun getLayoutResource() = R.layout.dialog_contact_permission

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_allow).setOnClickListener {
            // Dismisses first, then calls the activity; a host without the listener gets no
            // callback.
            dismiss()
            (activity as? ContactPermissionDialogListener)?.onAllow()
        }
    }

    companion object {
        fun newInstance() = ContactPermissionDialog()
    }
}
