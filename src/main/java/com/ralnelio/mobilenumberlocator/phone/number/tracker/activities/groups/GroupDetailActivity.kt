/*
 * Shows the detail screen for one group read from the launching intent: its member list,
 * participant count, cover image and title, plus actions that depend on whether the stored user is
 * the group's admin. onActivityReady wires everything once. It registers with EventBus, takes
 * StorageService from Koin, builds GroupDetailAdapter from the group, toggles the admin-only
 * controls and observes GroupViewModel LiveData, so member additions and removals for this group's
 * id reach the list. After each local change the participant label is recomputed from the
 * adapter's item count. The EventBus registration made here is released in onDestroy, and a
 * language-change event recreates the screen.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.ProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.RemoteProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter.GroupDetailAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.ChangeGroupCoverDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.EditGroupTitleDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.LeaveGroupDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.ProfilePicSelectDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.android.synthetic.main.activity_group_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupDetailActivity : BaseActivity() {

    val viewModel by viewModel<GroupViewModel>()

    /**
     * Read once on first access, and the same instance is reused afterwards, so editGroupTitle's
     * in-place title change is carried by every later intent that puts this group as an extra.
     */
    val group by lazy {
        intent.getSerializableExtra(Constants.Extra.GROUP) as Group
    }
    /**
     * Both lateinit fields are assigned in onActivityReady, so setTotalParticipants and the admin
     * check only work after that point.
     */
    private lateinit var adapter: GroupDetailAdapter
    private lateinit var storageService: StorageService

    override fun getLayoutResources() = R.layout.activity_group_detail

    override fun onActivityReady(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))

        // EventBus rejects registering the same subscriber twice, so the registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        findViewById<ImageView>(R.id.iv_change_cover).setOnClickListener {
            changeCoverPic()
        }

        title = group.title

        // Passing the id, a String, selects the branch in loadImage that builds the server
        // thumbnail URL; a null id leaves the placeholder in place.
        loadImage(group._id)
        // Must run before the adapter is built and before the admin check, because both read
        // storageService.
        storageService = getKoin().get()
        adapter = GroupDetailAdapter(group, storageService)
        rv_users.layoutManager = LinearLayoutManager(this)
        rv_users.adapter = adapter
        setTotalParticipants()
        tv_group_name.text = group.title
        // Admin rights come only from comparing the group's adminId with the id of the stored
        // user.
        if (group.adminId == storageService.getUser()._id) {
            llAddParticipants.visibleViews()
            tv_delete_group.visibility = View.VISIBLE
            tv_exit_group.visibility = View.GONE
            tv_group_name.setOnClickListener {
                editGroupTitle()
            }
        } else {
            llAddParticipants.visibility = View.GONE
            tv_delete_group.visibility = View.GONE
            tv_exit_group.visibility = View.VISIBLE
            iv_change_cover.visibility = View.GONE
            // Non-admins get no click listener on the name, so the title stays read-only; the
            // compound drawables are cleared as well.
            tv_group_name.setCompoundDrawables(null, null, null, null)
        }
        llAddParticipants.setOnClickListener {
            startActivity(Intent(this, AddNewParticipantsActivity::class.java).apply {
                putExtra(Constants.Extra.ADD_USER_TO_GROUP, "true")
                putExtra(Constants.Extra.GROUP, group)
            })
        }
        llInviteUser.setOnClickListener {
            startActivity(Intent(this, UserInviteCodeActivity::class.java).apply {
                putExtra(Constants.Extra.GROUP, group)
            })
        }
        // The view model can emit updates for any group, so only emissions whose id matches this
        // group are applied.
        viewModel.onAddGroupUsers.observe(this, Observer { updatedGroup ->
            if (group._id == updatedGroup._id) {
                adapter.addUsers(updatedGroup.users)
                setTotalParticipants()
            }
        })
        // Removal is applied to the list before the server call completes. The row is removed,
        // then the view model is asked, then the count is refreshed, and finally other screens are
        // told through EventBus.
        adapter.setOnUserRemoveListener { user, position ->
            val message: String = getString(
                R.string.remove_user_message,
                "${user.firstname} ${user.lastname}",
                group.title
            )
            alert(message) {
                title = getString(R.string.remove_user_title)
                positiveButton(getString(R.string.remove)) {
                    val groupUser = GroupUser(
                        group._id,
                        group.title,
                        storageService.getUser(),
                        user
                    )
                    // This removal must happen before setTotalParticipants, or the label would
                    // still count the removed user.
                    adapter.removeAt(position)
                    viewModel.removeUserFromGroup(groupUser)
                    setTotalParticipants()
                    it.dismiss()
                    EventBus.getDefault().post(Events.OnDeleteUserFromGroup(groupUser))
                }
                negativeButton(getString(R.string.cancel)) {
                    it.dismiss()
                }
            }.show()
        }
        // Handles removals that arrive through the view model. Matching is by group id, and the
        // row is located by the user rather than by position.
        viewModel.onUserRemovedFromGroup.observe(this, Observer {
            if (group._id == it.groupId) {
                adapter.removeItem(it.user)
            }
        })

        tv_exit_group.setOnClickListener {
            leaveGroup()
        }
        tv_delete_group.setOnClickListener {
            deleteGroup()
        }
        // The switch is set asynchronously when the view model's callback reports whether location
        // sharing is on for this group.
        viewModel.hasLocationEnabled(group._id) {
            sw_location_share.isChecked = it
        }
        // Tapping your own row opens ProfileActivity, and any other row opens
        // RemoteProfileActivity. The transition names "ProfileImage" and "Username" must match
        // those in the target layouts for the shared-element animation to run.
        adapter.setOnItemClick { user, itemView ->
            startActivity(
                Intent(
                    this,
                    if (user._id == viewModel.user._id) ProfileActivity::class.java else RemoteProfileActivity::class.java
                ).apply {
                    putExtra(Constants.Extra.USER, user)
                },
                ActivityOptions.makeSceneTransitionAnimation(
                    this,
                    Pair(itemView.findViewById<RoundedImageView>(R.id.iv_profile), "ProfileImage"),
                    Pair(itemView.findViewById<TextView>(R.id.tv_name), "Username")
                ).toBundle()
            )
        }
    }

    /**
     * The item count is used both to pick the plural form and as the format argument, so 1 gives
     * the singular string and 3 gives the plural string with 3.
     */
    fun setTotalParticipants() {
        tv_total_users.text =
            resources.getQuantityString(R.plurals.participants, adapter.itemCount, adapter.itemCount)
    }

    private fun openChat() {
        startActivity(Intent(this, GroupChatActivity::class.java).apply {
            putExtra(Constants.Extra.GROUP, group)
        })
    }


    /**
     * Recreating reloads every string resource in the newly chosen language.
     */
    @Subscribe
    fun onLanguageChange(event: Events.OnLanguageChange) {
        recreate()
    }

    /**
     * Unregistering before super keeps EventBus from delivering events to a destroyed activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Waits for the LiveData returned by deleteGroup to emit before it posts OnDeleteGroup and
     * closes the screen, so other screens hear of the deletion only after the call has answered.
     */
    private fun deleteGroup() {
        alert(getString(R.string.delete_group_message), getString(R.string.delete_group_title)) {
            positiveButton(getString(R.string.delete)) { dialog ->
                viewModel.deleteGroup(group).observe(this@GroupDetailActivity, Observer {
                    EventBus.getDefault().post(Events.OnDeleteGroup(group))
                    dialog.dismiss()
                    finish()
                })
            }
            negativeButton(getString(R.string.cancel)) {
                it.dismiss()
            }
        }.show()
    }

    /**
     * The dialog performs the leave itself, and its callback just closes this screen.
     */
    private fun leaveGroup() {
        val leaveGroupDialog = LeaveGroupDialog(group) {
            finish()
        }
        leaveGroupDialog.show(supportFragmentManager, "LeaveGroupDialog")
    }

    /**
     * Changing the cover takes two steps: pick an image, then confirm it in
     * ChangeGroupCoverDialog. A null uri, meaning no image was picked, ends the flow quietly. On
     * success the callback's value goes to loadImage, so it must be a String or a Uri to show
     * anything.
     */
    private fun changeCoverPic() {
        val selectDialog = ProfilePicSelectDialog { dialog, uri ->
            dialog.dismiss()
            if (uri != null) {
                val changeCoverDialog = ChangeGroupCoverDialog(uri, group) {
                    loadImage(it)
                }
                changeCoverDialog.show(supportFragmentManager, "ChangeCover")
            }
        }
        selectDialog.show(supportFragmentManager, "CoverPicDialog")
    }

    /**
     * Mutates the shared group object so the toolbar-independent name view and later intents
     * reflect the new title.
     */
    private fun editGroupTitle() {
        val dialog = EditGroupTitleDialog(group) {
            group.title = it.title
            tv_group_name.text = group.title
        }
        dialog.show(supportFragmentManager, "EditGroupTitle")
    }

    /**
     * Plays the reverse shared-element transition instead of finishing at once.
     */
    override fun onBackPressed() {
        supportFinishAfterTransition()
    }

    /**
     * The value of a String argument is ignored: loadImage("abc") still loads thumbnail_group_url
     * formatted with group._id. A Uri loads the local image, and anything else loads null, which
     * leaves the placeholder.
     */
    fun loadImage(image: Any?) {
        Glide.with(this)
            .load(
                when (image) {
                    is String -> {
                        getString(R.string.thumbnail_group_url, group._id)
                    }
                    is Uri -> {
                        image
                    }
                    else -> {
                        null
                    }
                }
            )
            .placeholder(R.drawable.ic_group)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide handle the failure itself, so the placeholder
                    // stays.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Once a real image arrives, tint and padding are cleared and it is
                    // centre-cropped so it fills the view.
                    iv_group_pic.scaleType = ImageView.ScaleType.CENTER_CROP
                    iv_group_pic.imageTintList = null
                    iv_group_pic.setPadding(0, 0, 0, 0)
                    // False tells Glide to still put the drawable into the target itself.
                    return false
                }
            })
            // timestamp signature bypasses the cache so a changed cover shows up
            .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
            .into(findViewById(R.id.iv_group_pic))
    }

}
