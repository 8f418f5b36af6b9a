/*
 * Renames a group. The name field is filled with the current title. Pressing edit trims the text,
 * writes it into group and sends group to GroupViewModel.editGroupTitle. The returned result
 * stream drives the dialog: Loading swaps the button for a progress bar and back, Failure shows an
 * error toast, and Success toasts, posts Events.OnGroupEdit, calls callback and dismisses. Because
 * the title is written before the request, group keeps the new text even when the request fails.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.os.Bundle
import androidx.lifecycle.Observer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.baseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.syvidor.k4retrofit.k4retro.imp.KResult
import kotlinx.android.synthetic.main.edit_group_title_dialog.view.*
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Dialog that renames a group. On success it broadcasts the change and passes the same,
 * already-updated group object to callback.
 */
class EditGroupTitleDialog(
    private val group : Group = Group("", "", 0),
    private val callback: (Group) -> Unit = {}
    ) : BaseDialogFragment() {

    override val closesWhenRestored = true

    override fun getLayoutResource(): Int {
        return R.layout.edit_group_title_dialog
    }

    // Resolved lazily through Koin, so it is first created when editGroupTitle runs.
    private val viewModel : GroupViewModel by viewModel()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The button starts disabled and is enabled only while the field holds non-blank text.
        requireView().btn_edit.isEnabled = false
        requireView().et_name.onChange {
            requireView().btn_edit.isEnabled = it.isNotBlank()
        }
        requireView().et_name.setText(group.title)
        requireView().btn_edit.setOnClickListener {
            // Trims before assigning, so "  Family " is stored and sent as "Family". The blank
            // check on the field keeps the trimmed title non-empty.
            group.title = requireView().et_name.text.toString().trim()
            editGroupTitle(group)
        }
        requireView().btn_cancel.setOnClickListener {
            dismiss()
        }
    }

    private fun editGroupTitle(group : Group){
        // Each click starts a new request with its own observer. Binding it to viewLifecycleOwner
        // stops delivery once the dialog's view is destroyed.
        viewModel.editGroupTitle(group).observe(viewLifecycleOwner, Observer { result ->
            if (result is KResult.Loading){
                // While loading, the edit button is gone, so the request cannot be sent again
                // until Loading reports false and the button returns.
                if (result.isLoading()){
                    requireView().btn_edit.goneViews()
                    requireView().pb_loading.visibleViews()
                }else{
                    requireView().btn_edit.visibleViews()
                    requireView().pb_loading.goneViews()
                }
            }else if (result is KResult.Failure){
                // The dialog stays open, so the user can press edit again.
                baseActivity.toast(getString(R.string.something_went_wrong_msg))
            }else if (result is KResult.Success){
                baseActivity.toast(getString(R.string.edit_group_title_success))
                // The event is posted before callback and dismiss, and both receive the group
                // instance that was changed above.
                EventBus.getDefault().post(Events.OnGroupEdit(group))
                callback(group)
                dismiss()
            }
        })
    }

}
