/*
 * Edits a user's first and last name. Both fields start with the stored names, and the edit button
 * is enabled only once a trimmed field differs from its stored name, ignoring case. Pressing it
 * builds an UpdateUser from the user's id and the trimmed names, then observes
 * ProfileViewModel.updateProfile. Loading swaps the button and the progress bar, Failure shows an
 * error toast, and Success is checked as described below. user itself changes only after an
 * accepted update, so a failed request leaves it as it was.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs

import android.os.Bundle
import androidx.lifecycle.Observer
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseDialogFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.baseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UpdateUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult
import kotlinx.android.synthetic.main.edit_profile_name_dailog.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Dialog that edits first and last name. The callback may be null, and receives the same user object
 * after the update.
 */
class EditProfileDialog(
    val user: User = User(),
    val callback: ((user: User) -> Unit)? = null
) : BaseDialogFragment() {

    override val closesWhenRestored = true

    override fun getLayoutResource(): Int {
        return R.layout.edit_profile_name_dailog
    }

    val viewModel: ProfileViewModel by viewModel()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().et_firstname.setText(user.firstname)
        requireView().et_lastname.setText(user.lastname)
        // The fields are filled before the onChange handlers are attached, so the prefill does not
        // run enableDisabledButton. The button stays disabled until the user edits a field.
        requireView().btn_edit.isEnabled = false
        requireView().et_firstname.onChange {
            enableDisabledButton()
        }
        requireView().et_lastname.onChange {
            enableDisabledButton()
        }
        requireView().btn_edit.setOnClickListener {
            // The trimmed names are captured once per click. They are used both for the request
            // and, on success, for updating user, so typing after the click cannot change what is
            // stored.
            val firstName = requireView().et_firstname.text.toString().trim()
            val lastName = requireView().et_lastname.text.toString().trim()
            val updateUser = UpdateUser()
            updateUser.user_id = user._id
            updateUser.firstname = firstName
            updateUser.lastname = lastName
            // Each click adds a new request and an observer bound to viewLifecycleOwner. The
            // button is hidden while loading, which blocks a second send.
            viewModel.updateProfile(updateUser).observe(
                viewLifecycleOwner,
                Observer { result ->
                    if (result is KResult.Loading) {
                        if (result.isLoading()) {
                            requireView().pb_loading.visibleViews()
                            requireView().btn_edit.goneViews()
                        } else {
                            requireView().pb_loading.goneViews()
                            requireView().btn_edit.visibleViews()
                        }
                    } else if (result is KResult.Failure) {
                        // A failed request leaves user unchanged and the dialog open for another
                        // try.
                        baseActivity.toast(getString(R.string.something_went_wrong_msg))
                    } else if (result is KResult.Success) {
                        val data = result.data
                        if (data != null) {
                            // Only an accepted update copies the names onto user, stores it as
                            // the logged-in user, calls back and closes. A Success whose data has
                            // success == false shows the error toast. Null data shows nothing.
                            if (data.success) {
                                user.firstname = firstName
                                user.lastname = lastName
                                viewModel.accountRepository.setUserLoggedIn(user)
                                callback?.invoke(user)
                                dismiss()
                            } else {
                                baseActivity.toast(getString(R.string.something_went_wrong_msg))
                            }
                        }

                    }
                }
            )
        }
        // Cancel closes without touching user or calling callback.
        requireView().btn_cancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Enables the button when either trimmed field differs from the stored name, ignoring case.
     * With stored names "anna" and "lee", typing " Anna " leaves both equal and keeps the button
     * disabled, while "Ana" enables it. An emptied field also counts as different.
     */
    private fun enableDisabledButton() {
        val firstName = requireView().et_firstname.text.toString().trim()
        val lastName = requireView().et_lastname.text.toString().trim()
        requireView().btn_edit.isEnabled = !user.firstname.equals(firstName,true) ||
                !user.lastname.equals(lastName,true)
    }
}
