/*
 * Shows the members of one group as a list inside a parent GroupMapFragment, and lets the user
 * focus a member on the map, open a profile, or remove a member after confirming. The group
 * arrives from outside through setUsers. The view model's live data and EventBus removal events
 * then keep the adapter up to date, and each update is checked against the current group's id so
 * that updates for other groups are ignored. EventBus registration happens when the view is
 * created and is undone only in onDestroy.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.ProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.RemoteProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.UserItemAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupUserListFragment : BaseFragment() {
    override fun getLayoutResources(): Int {
        return R.layout.fragment_group_users_list
    }

    /**
     * The cast throws ClassCastException if the parent is any other fragment type; it first runs
     * on a row click.
     */
    private val groupMapFragment by lazy { parentFragment as GroupMapFragment }
    private val adapter by lazy { UserItemAdapter(storageService, ::onUserClick, ::profileClick, ::deleteUserClick) }
    /**
     * This stays null until setUsers runs, and while it is null the removal action and every id
     * check below do nothing.
     */
    private var currentGroup: Group? = null

    private val viewModel: GroupViewModel by viewModel()
    private val storageService: StorageService by inject()

    private fun deleteUserClick(user: User, position: Int) {
        requireActivity().alert(
            getString(R.string.remove_user_message, user.firstname + " " + user.lastname, currentGroup?.title ?: "")

        ) {
            title = getString(R.string.remove_user_title)
            // The row leaves the adapter before the view model request is made, and the posted
            // event also reaches this fragment's own onLeaveGroup subscriber.
            positiveButton(getString(R.string.remove)) { dialog ->
                currentGroup?.let {
                    // The signed-in user from storage goes in as the acting user and the clicked
                    // user as the one being removed.
                    val groupUser = GroupUser(it._id, it.title, storageService.user, user)
                    adapter.removeItem(user)
                    viewModel.removeUserFromGroup(groupUser)
                    dialog.dismiss()
                    EventBus.getDefault().post(Events.OnDeleteUserFromGroup(groupUser))
                }
            }
            negativeButton(getString(R.string.cancel)) { dialog ->
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * The group is kept so that later live data and bus events can be matched by id; a null group
     * gives the adapter null items.
     */
    fun setUsers(group: Group?) {
        currentGroup = group
        adapter.setGroup(group)
        adapter.setItems(group?.users)
    }

    private fun profileClick(user: User) {
        // The local profile screen opens only when the clicked id equals the view model's user id;
        // any other id opens the remote profile.
        val intent = Intent(requireActivity(), if (user._id == viewModel.user._id) ProfileActivity::class.java else RemoteProfileActivity::class.java)
        intent.putExtra(Constants.Extra.USER, user)
        startActivity(intent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment stays registered across view recreation because unregistering happens only
        // in onDestroy, so this check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        requireView().findViewById<RecyclerView>(R.id.rv_group_users).layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.rv_group_users).adapter = adapter
        // Observed once per view, not again on every resume.
        viewModel.onOnlineStatus.observe(viewLifecycleOwner, { status -> adapter.updateUserOnlineStatus(status) })
        // Added users are applied only when their group id matches the shown group.
        viewModel.onAddGroupUsers.observe(viewLifecycleOwner, { group ->
            if (currentGroup?._id == group._id) {
                adapter.addUsers(group.users)
            }
        })
        viewModel.onUserRemovedFromGroup.observe(viewLifecycleOwner, { groupUser ->
            if (currentGroup?._id == groupUser.groupId) {
                adapter.removeItem(groupUser.user)
            }
        })
    }

    private fun onUserClick(user: User) {
        groupMapFragment.currentUser(user)
    }

    /**
     * This is also triggered by removals posted from elsewhere, and the group id check filters
     * them.
     */
    @Subscribe
    fun onLeaveGroup(event: Events.OnDeleteUserFromGroup) {
        if (event.groupUser.groupId == currentGroup?._id) {
            adapter.removeItem(event.groupUser.user)
        }
    }

    override fun onDestroy() {
        // This pairs with the registration in onViewCreated for the whole fragment lifetime.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
