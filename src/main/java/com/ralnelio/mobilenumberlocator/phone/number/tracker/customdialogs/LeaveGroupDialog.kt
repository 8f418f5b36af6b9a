package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.os.Bundle
import android.widget.Button
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LeaveGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Callback runs only after the leave request reports back and the dialog is dismissed; cancelling
 * never invokes it.
 */
class LeaveGroupDialog(private val group : Group = Group("", "", 0), private val Callback: () -> Unit = {}) :
    BaseDialogFragment() {
    override val closesWhenRestored = true

    override fun getLayoutResource(): Int {
        return R.layout.leave_group_dialog
    }

    private val viewModel : GroupViewModel by viewModel()
     override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_edit).setOnClickListener {
            val group = LeaveGroup(group, viewModel.user)
            // Every tap sends a new leave request with its own observer, scoped to the view's
            // lifecycle.
            viewModel.leaveGroup(group).observe(viewLifecycleOwner) {
                // The event carries the LeaveGroup wrapper, not the constructor's Group, because
                // the local name shadows it.
                EventBus.getDefault().post(Events.OnLeaveGroup(group))
                dismiss()
                Callback.invoke()
            }
        }
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
    }

}
