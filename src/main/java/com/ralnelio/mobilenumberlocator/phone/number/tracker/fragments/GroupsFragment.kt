/*
 * Shows the user's groups in a list inside a parent GroupMapFragment, with native ads mixed in,
 * and shows an empty-state panel with its own ad when there are no groups. Group data arrives two
 * ways: the view model's groups() result fills the list once per view, and EventBus events plus
 * view model live data add or remove groups and users afterwards. A change that may empty or fill
 * the list goes through showHideCreateView or loadAd, which swap the list and the no-data panel.
 * Selecting a group is forwarded to the parent fragment, so this fragment must be hosted inside a
 * GroupMapFragment.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.AddNewParticipantsActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupDetailActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.JoinNewUserActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter.GroupItemClick
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter.GroupListAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askContactPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.LeaveGroupDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import com.syvidor.k4retrofit.k4retro.imp.KResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupsFragment : BaseFragment() {
    private val viewModel: GroupViewModel by viewModel()
    private val storageService: StorageService by inject()
    /**
     * Built on first use, so an activity must already be attached. Detail clicks open
     * GroupDetailActivity with the group as an extra, change clicks go to the parent fragment, and
     * any other click type is ignored.
     */
    private val adapter by lazy {
        GroupListAdapter(
            requireActivity() as AppCompatActivity,
            storageService,
            onGroupItemClick = {
                when (it) {
                    is GroupItemClick.OnGroupDetail -> {

                        startActivity(
                            Intent(getBaseActivity(), GroupDetailActivity::class.java).apply {
                                putExtra(Constants.Extra.GROUP, it.group)
                            }
                        )
                    }

                    is GroupItemClick.OnGroupChange -> {
                        groupChange(it.group)
                    }
                    else -> {}
                }
            }
        )
    }

    private fun showHideCreateView() {
        // Events also arrive while the view is gone; the next view shows the list as it is then.
        if (view == null) return
        // Only Group entries count here, so a list holding nothing but ad entries is treated as
        // empty and the no-data panel with its ad is shown.
        if (adapter.items.filterIsInstance<Group>().isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rv_groups).goneViews()
            loadAd()
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_groups).visibleViews()
            requireView().findViewById<LinearLayout>(R.id.llNoData).goneViews()
        }
    }

    private fun leaveGroup(group: Group, position: Int) {
        LeaveGroupDialog(group) {
            adapter.removeItem(position)
        }.show(childFragmentManager, "LeaveGroupDialog")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // EventBus throws if a subscriber registers twice. This method runs again for each new
        // view, while the registration lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        requireView().findViewById<RecyclerView>(R.id.rv_groups).layoutManager =
            LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.rv_groups).adapter = adapter

        viewModel.onUserRemovedFromGroup.observe(viewLifecycleOwner) {
            // When the removed user is the signed-in user, the whole group is dropped from the
            // list; otherwise only that member is removed from the group.
            if (it.user._id == storageService.user._id) adapter.removeGroup(it.groupId) else adapter.removeUser(it)
        }
        // Observed once per view, not again on every resume.
        viewModel.onAddGroupUsers.observe(viewLifecycleOwner, Observer {
            adapter.addUsers(it)
        })
        viewModel.groups().observe(viewLifecycleOwner, Observer<KResult<List<Group>>> { result ->
            when (result) {
                is KResult.Loading -> {

                }
                is KResult.Failure -> {
                    getBaseActivity().toast(getString(R.string.something_went_wrong_msg))
                }
                is KResult.Success -> {
                    // A null data list leaves the adapter unchanged. Otherwise the first group is
                    // made current in the parent and marked selected before the items are built.
                    result.data?.let { list ->
                        list.take(1).forEach {
                            groupChange(it)
                            it.isSelected = true
                        }
                        // joinGroup is called for every returned group, not only the selected one.
                        list.forEach { group -> viewModel.joinGroup(group) }
                        if (list.isNotEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.rv_groups).visibleViews()
                            requireView().findViewById<LinearLayout>(R.id.llNoData).goneViews()
                            // an ad entry is inserted at every tenth group index
                            val items = mutableListOf<Any>()
                            // For three groups the items become one ad entry followed by the three
                            // groups, because index 0 inserts an ad at the front.
                            list.forEachIndexed { index, group ->
                                if (index % 10 == 0) {
                                    items.add(index, Ads())
                                }
                                items.add(group)
                            }
                            adapter.setItems(items)
                        } else {
                            // An empty result hides the list and shows the no-data panel with a
                            // native ad.
                            loadAd()
                        }
                    }
                }
            }
        })
        requireView().findViewById<Button>(R.id.btn_create).setOnClickListener {
            createGroup()
        }
        requireView().findViewById<Button>(R.id.btn_create_new).setOnClickListener {
            createGroup()
        }
        requireView().findViewById<Button>(R.id.btn_join).setOnClickListener {
            // The join screen opens only from inside the interstitial's callback.
            KInterstitialAd.showInterstitial {
                startActivity(Intent(requireActivity(), JoinNewUserActivity::class.java))
            }
        }
    }

    private fun createGroup() {
        // The participants screen opens from inside the permission helper's callback and then the
        // interstitial's callback, with a scene transition from the current activity.
        askContactPermission {
            KInterstitialAd.showInterstitial {
                startActivity(
                    Intent(requireActivity(), AddNewParticipantsActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle()
                )
            }
        }
    }

    /**
     * The cast fails at runtime unless this fragment's parent is a GroupMapFragment.
     */
    internal fun groupChange(group: Group) {
        (parentFragment as GroupMapFragment).groupChange(group)
    }

    private fun loadAd() {
        // Hides the list and shows the no-data panel before the ad is requested, so the empty
        // state appears even if no ad arrives.
        requireView().findViewById<RecyclerView>(R.id.rv_groups).goneViews()
        requireView().findViewById<LinearLayout>(R.id.llNoData).visibleViews()
        loadNativeAd(
            requireView().findViewById<FrameLayout>(R.id.nativeAdLayout),
            R.layout.native_grid_ad
        ) {
            // The ad callback may fire later, when the view may be gone, so the frame is looked up
            // again.
            view?.findViewById<FrameLayout>(R.id.nativeAdLayout)?.visibleViews()

        }
    }

    /**
     * Delegates to the adapter's Filter; a null query is passed on unchanged.
     */
    fun filter(query: String?) {
        adapter.filter.filter(query)
    }

    override fun getLayoutResources(): Int {
        return R.layout.fragment_groups
    }

    override fun onDestroy() {
        // Unregistering here, rather than when the view is destroyed, keeps events arriving
        // between views, which is why showHideCreateView returns early without a view.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * With EventBus's default POSTING mode, handlers run on the poster's thread. These adapter
     * updates need the main thread: AddToGroup is posted from the socket's thread, so its handler
     * runs in MAIN mode.
     */
    @Subscribe
    fun onLeaveGroup(event: Events.OnDeleteUserFromGroup) {
        adapter.removeUser(event.groupUser)
        // Every row is rebound after the member is removed.
        adapter.notifyDataSetChanged()
    }
    @Subscribe
    fun onDeleteGroup(event: Events.OnDeleteGroup) {
        // Removes the group by its id; the empty state is not rechecked here.
        adapter.removeGroup(event.group._id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddToGroup(event: Events.AddToGroup) {
        // A full refresh follows the add so every row rebinds; a first group shows the list.
        adapter.add(event.group)
        adapter.notifyDataSetChanged()
        showHideCreateView()
    }

    @Subscribe
    fun onCreateGroup(event: Events.OnGroupCreated) {
        // A created-group event with a null group is ignored.
        event.group?.let {
            adapter.add(it)
            showHideCreateView()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            GroupsFragment()
    }


    /**
     * A single callback that receives the chosen group.
     */
    interface OnGroupChangeListener {
        fun onGroupChange(group: Group)
    }
}
