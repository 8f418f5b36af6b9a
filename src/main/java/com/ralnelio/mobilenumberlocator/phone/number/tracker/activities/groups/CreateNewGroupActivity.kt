/*
 * Screen for creating a group from contacts passed in by the launching intent: the user names it,
 * may pick a picture, and may remove participants. The adapter holds the participant list, and
 * updateUi and the name-field listener apply the same rule for when the create button shows.
 * Pressing create builds a Group and observes the view model's result. Loading swaps the button
 * for a progress bar; success posts an event, returns the group to the caller and closes the
 * screen; failure shows a toast. The native ad is hidden while the keyboard is open.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBitmap
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.invisibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.resize
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toBase64String
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.ProfilePicSelectDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.SelectedContact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult
import kotlinx.android.synthetic.main.activity_create_new_group.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateNewGroupActivity : BaseActivity() {

    private lateinit var groupUserAdapter: GroupUserAdapter
    /**
     * Set by the picker dialog and cleared by the remove icon; when null the group is sent without
     * an image.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Must be assigned before the first updateUi call, which reads it for the label.
     */
    private var total: Int = 0
    val viewModel: ContactListViewModel by viewModel()


    override fun getLayoutResources(): Int {
        return R.layout.activity_create_new_group
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {

        // The extra must be present and hold a list: the non-null cast fails otherwise.
        val participants = intent.getSerializableExtra(Constants.Extra.PARTICIPANTS)
                as MutableList<SelectedContact>
        // Only shown as the denominator in the participants label.
        total = intent.getIntExtra(Constants.Extra.PARTICIPANTS_COUNT, 0)

        groupUserAdapter = GroupUserAdapter()

        rv_participants.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_participants.adapter = groupUserAdapter
        groupUserAdapter.setItems(participants)
        // Sets the initial state. For example, with 3 participants and a total of 5, the label
        // gets 3 and 5, and the button stays hidden because the name is still empty.
        updateUi(participants.size)

        loadAd()

        // When the callback gives a null Uri, any earlier selection is cleared, but the dialog
        // stays open and the views are not changed.
        val selectImageDialog = ProfilePicSelectDialog { dialog: ProfilePicSelectDialog, imgUri: Uri? ->
            selectedImageUri = imgUri
            if (imgUri != null) {
                dialog.dismiss()
                iv_select_image.goneViews()
                iv_group_pic.visibleViews()
                iv_remove.visibleViews()
                iv_group_pic.loadImage(imgUri)
            }
        }

        // Restores the no-image state, so create will not attach a picture.
        iv_remove.setOnClickListener {
            selectedImageUri = null
            iv_group_pic.loadImage(null)
            iv_select_image.visibleViews()
            iv_group_pic.goneViews()
            iv_remove.goneViews()
        }


        // Shows the button only for a non-blank name with at least one participant, the same rule
        // updateUi applies when the count changes.
        et_name.onChange {
            btn_create.visibility = if (it.isNullOrBlank() || groupUserAdapter.itemCount == 0) View.GONE else View.VISIBLE
        }

        // Runs after the adapter drops a contact, keeping the label and button in step with the
        // remaining count.
        groupUserAdapter.setOnItemRemoveListener {
            updateUi(groupUserAdapter.itemCount)
        }

        iv_group_pic.setOnClickListener {
            selectImageDialog.show(supportFragmentManager, "ProfilePic")
        }

        iv_select_image.setOnClickListener {
            selectImageDialog.show(supportFragmentManager, "ProfilePic")
        }

        btn_create.setOnClickListener {

            val name = et_name.text.toString().trim()
            val userId = viewModel.getUserId()

            val group = Group(
                    _id = "",
                    title = name,
                    adminId = userId
            )

            // If any step in this chain yields null, the image is skipped and group.image keeps
            // whatever Group sets by default.
            selectedImageUri?.getBitmap()?.resize(200)?.toBase64String()?.let {
                group.image = it
            }

            // The current user is appended after the chosen contacts.
            group.users = groupUserAdapter.items.mapNotNull { it.contact.user }.toMutableList()
            group.users.add(viewModel.getUser())
            createNewGroup(group)
        }

        KeyboardVisibilityEvent.setEventListener(this, this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                nativeAdLayout.visibility = if (isOpen) View.GONE else View.VISIBLE
            }
        })
    }

    private fun createNewGroup(group: Group) {
        // Each press of create observes a fresh LiveData from the view model, tied to this
        // activity's lifecycle.
        viewModel.createNewGroup(group).observe(this, Observer {
            when (it) {
                is KResult.Loading -> {
                    // Loading carries a flag, so the same branch both shows the spinner and
                    // restores the button when the request ends.
                    if (it.isLoading()) {
                        btn_create.invisibleViews()
                        pb_loading.visibleViews()
                    } else {
                        btn_create.visibleViews()
                        pb_loading.goneViews()
                    }
                }
                is KResult.Success -> {
                    // The created group reaches both the activity that started this screen,
                    // through the result intent, and any EventBus subscribers.
                    val data = Intent()
                    data.putExtra(Constants.Extra.GROUP, it.getData())
                    EventBus.getDefault().post(Events.OnGroupCreated(it.getData()))
                    setResult(Activity.RESULT_OK, data)
                    finish()

                }
                is KResult.Failure -> {
                    toast(getString(R.string.something_went_wrong_msg))
                }
            }
        })
    }

    private fun loadAd() {
        loadNativeAd(nativeAdLayout, R.layout.native_grid_ad)
    }


    fun updateUi(itemCount: Int) {
        tv_participants.text = getString(R.string.participants_text, itemCount, total)
        btn_create.apply {
            // A name of only spaces counts as blank, so two participants and the name "  " still
            // hide the button.
            if (itemCount == 0) visibility = View.GONE
            else visibility = if (et_name.text != null && !et_name.text.isNullOrBlank()) View.VISIBLE
            else View.GONE
        }
    }
}
