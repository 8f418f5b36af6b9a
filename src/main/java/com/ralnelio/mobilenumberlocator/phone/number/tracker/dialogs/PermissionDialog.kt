/*
 * A dialog built from dialog_permission with one button that closes it and passes control to the
 * host activity.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.dialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment

/** Explains why location is needed; its button hands over to the host activity's onTurnGpsOn. */
class PermissionDialog : BaseDialogFragment() {

    /**
     * The host activity implements this to hear that the turn-on button was tapped.
     */
    interface PermissionDialogListener {
        fun onTurnGpsOn()
    }

    override fun getLayoutResource() = R.layout.dialog_permission

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_turn_on).setOnClickListener {
            // Dismisses first, then calls the activity; a host without the listener gets no
            // callback.
            dismiss()
            (activity as? PermissionDialogListener)?.onTurnGpsOn()
        }
    }

    companion object {
        fun newInstance() = PermissionDialog()
    }
}
