/*
 * Confirms leaving a group. The confirm button builds a LeaveGroup from the dialog's group and the
 * view model's user, then passes it to GroupViewModel.leaveGroup. When a result comes back, it
 * broadcasts Events.OnLeaveGroup on the default EventBus before closing. The result is observed
 * against viewLifecycleOwner.
 */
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
 * callback runs only after the leave request reports back and the dialog is dismissed; cancelling
 * never invokes it.
 */
class LeaveGroupDialog(private val group : Group = Group("", "", 0), private val callback: () -> Unit = {}) :
    BaseDialogFragment() {
    override val closesWhenRestored = true

    override fun getLayoutResource(): Int {
        return R.layout.leave_group_dialog
    }

    private val viewModel : GroupViewModel by viewModel()
     override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_edit).setOnClickListener {
            val leaveGroup = LeaveGroup(group, viewModel.user)
            // Every value the returned result emits repeats the post, dismiss and callback steps.
            // The emitted value itself is never read, so the dialog closes whether or not the
            // leave succeeded.
            viewModel.leaveGroup(leaveGroup).observe(viewLifecycleOwner) {
                EventBus.getDefault().post(Events.OnLeaveGroup(leaveGroup))
                dismiss()
                callback.invoke()
            }
        }
        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
    }

}
