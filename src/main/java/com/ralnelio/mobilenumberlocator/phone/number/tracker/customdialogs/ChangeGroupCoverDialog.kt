/*
 * Shows a dialog whose edit button encodes the picked image into the group and sends it through
 * GroupViewModel. The returned LiveData drives the views: Loading states swap which of the
 * progress bar and the button is visible, and Failure only shows a toast. Success restores the
 * button, runs the callback and closes the dialog.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBitmap
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.resize
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toBase64String
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.syvidor.k4retrofit.k4retro.imp.KResult
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Uploads a new cover for one group through group.image. callback gets the same uri only after the
 * server reports success.
 */
class ChangeGroupCoverDialog(
    private val uri: Uri = Uri.EMPTY,
    private val group: Group = Group("", "", 0),
    private val callback: (uri: Uri) -> Unit = {}
) : BaseDialogFragment() {

    // A recreated instance gets the empty defaults for uri, group and callback, because they are
    // held only as constructor values.
    override val closesWhenRestored = true

    // The view model is resolved on first use, after the dialog is attached, rather than at
    // construction.
    private val viewModel by lazy { getViewModel<GroupViewModel>() }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each tap re-encodes the image and starts a new request with its own observer.
        requireView().findViewById<Button>(R.id.btn_edit).setOnClickListener {
            // Scale the picked image down and send it as Base64.
            // The passed-in group is changed in place, so the caller's object now carries the
            // encoded image.
            group.image = uri.getBitmap().resize(200).toBase64String()
            changeGroupCover(group)


        }
    }

    override fun getLayoutResource(): Int = R.layout.change_group_cover_dialog


    private fun changeGroupCover(group: Group) {
        // Observing with viewLifecycleOwner stops delivery once the dialog's view is destroyed.
        viewModel.changeGroupCover(group).observe(viewLifecycleOwner, Observer { result ->
            if (result is KResult.Loading) {
                if (result.isLoading) {
                    requireView().findViewById<ProgressBar>(R.id.pb_loading).visibleViews()
                    requireView().findViewById<Button>(R.id.btn_edit).goneViews()
                } else {
                    requireView().findViewById<ProgressBar>(R.id.pb_loading).goneViews()
                    requireView().findViewById<Button>(R.id.btn_edit).visibleViews()
                }

            } else if (result is KResult.Failure) {
                // On failure the views are left as the last Loading state set them, so the button
                // returns only if a Loading(false) follows.
                getBaseActivity()
                    .toast(getString(R.string.something_went_wrong_msg))

            } else if (result is KResult.Success) {
                // Success resets the views itself instead of relying on a final Loading(false).
                requireView().findViewById<ProgressBar>(R.id.pb_loading).goneViews()
                requireView().findViewById<Button>(R.id.btn_edit).visibleViews()

                // callback runs before dismiss, while the dialog is still attached.
                callback(uri)
                this.dismiss()
            }
        })
    }

}
