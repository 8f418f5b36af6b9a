/*
 * Shows one group as a pager page, with its title, a four-column grid of members and a switch for
 * sharing live location with the group. All setup runs in onActivityCreated once the view exists.
 * It joins the group through the view model, builds the adapter, and reacts to view model events
 * only when their group id matches this page. Turning the switch on opens a time-limit sheet,
 * whose answer returns through onTimeSelected and is stored as a LiveLocation. Title edits arrive
 * over EventBus, which is registered on setup and unregistered in onDestroy.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupDetailActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.UserItemAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeLimitBottomSheet
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupItemFragment : BaseFragment {
    private lateinit var adapter: UserItemAdapter
    /**
     * Only the three-argument constructor sets this lateinit value, so it must be given before
     * onActivityCreated reads it; onGroupEdit later changes only its title.
     */
    lateinit var group: Group
        private set
    private val viewModel: GroupViewModel by viewModel()
    private lateinit var storageService: StorageService
    private var userClick: ((User) -> Unit)? = null
    private var callback: ((Group) -> Unit)? = null

    /**
     * Leaves group, callback and userClick unset.
     */
    constructor() : super()
    constructor(
        group: Group,
        callback: ((Group) -> Unit)?,
        userClick: ((User) -> Unit)?,
    ) : this() {
        this.group = group
        this.callback = callback
        this.userClick = userClick
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The check stops a second register call if setup runs again for a new view while the
        // fragment lives, since EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        viewModel.joinGroup(group)
        // Joins again only when the callback reports true, which lets the page re-enter the group
        // after connectivity returns.
        getBaseActivity().setNetworkCallback {
            if (it)
                viewModel.joinGroup(group)
        }
        requireView().findViewById<TextView>(R.id.tv_name).text = group.title
        storageService = getKoin().get()

        adapter = UserItemAdapter(storageService, userClick)

        requireView().findViewById<RecyclerView>(R.id.rv_users).layoutManager =
            GridLayoutManager(getBaseActivity(), 4)
        requireView().findViewById<RecyclerView>(R.id.rv_users).adapter = adapter
        requireView().findViewById<TextView>(R.id.tv_name).setOnClickListener {
            callback?.invoke(group)
        }

        // These view model events are shared by every page, so each page drops those whose group
        // id is not its own.
        viewModel.onLeaveGroup.observe(viewLifecycleOwner) {
            if (it.group._id == group._id) {
                adapter.removeItem(it.user)
            }
        }
        // A click listener is used rather than a checked-change listener, so setting isChecked
        // from code elsewhere in this class never opens the sheet.
        requireView().findViewById<Switch>(R.id.sw_enable_location).setOnClickListener {
            if (requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked) {
                val sheet = TimeLimitBottomSheet(::onTimeSelected)
                sheet.show(fragmentManager!!, "timelimitdialog")
            } else {
                viewModel.findLiveLocationByRemoteId(group._id) {

                }
            }
        }
        // Sets the switch's starting state from whether a live location is already stored for this
        // group.
        viewModel.hasLocationEnabled(group._id) {
            requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked = it
        }


        requireView().findViewById<ImageView>(R.id.iv_detail).setOnClickListener {
            val intent = Intent(getBaseActivity(), GroupDetailActivity::class.java)
            intent.putExtra(Constants.Extra.GROUP, group)
            // The transition names "title", "locationSwitch" and "users" are the shared-element
            // names the detail screen has to give its matching views for the animation to connect
            // them.
            val titlePair: Pair<View, String> =
                Pair.create(requireView().findViewById<TextView>(R.id.tv_name), "title")
            val switchPair: Pair<View, String> =
                Pair.create(
                    requireView().findViewById<Switch>(R.id.sw_enable_location),
                    "locationSwitch"
                )
            val usersPair: Pair<View, String> =
                Pair.create(requireView().findViewById<RecyclerView>(R.id.rv_users), "users")
            val options: ActivityOptionsCompat =
                ActivityOptionsCompat.makeSceneTransitionAnimation(getBaseActivity(), titlePair, switchPair, usersPair)
            startActivity(intent, options.toBundle())
        }

        viewModel.onAddGroupUsers.observe(viewLifecycleOwner) {
            if (group._id == it._id) {
                adapter.addUsers(it.users)
            }
        }

        viewModel.onUserRemovedFromGroup.observe(viewLifecycleOwner) {
            if (group._id == it.groupId) {
                adapter.removeItem(it.user)
            }
        }
        // Observed once per view, not again on every resume.
        viewModel.onOnlineStatus.observe(viewLifecycleOwner) {
            // Online status is not filtered by group id, so every page passes each update to its
            // adapter.
            adapter.updateUserOnlineStatus(it)
        }

        viewModel.onLiveLocationEnded.observe(viewLifecycleOwner) {
            if (it.remoteId == group._id) {
                requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked = false
            }
        }
    }

    /**
     * With isCalendar false, time is a duration. When isSelected is false nothing is stored and
     * the switch goes back to off.
     */
    fun onTimeSelected(isSelected: Boolean, isCalendar: Boolean, time: Long) {
        // For a duration of 3,600,000 picked at time N, the stored end is N + 3,600,000. A
        // calendar pick is stored unchanged.
        if (isSelected) {
            val currentTime = System.currentTimeMillis()
            // A calendar pick is an absolute end time, otherwise it is a duration from now
            val liveLocation = LiveLocation(
                group._id,
                if (isCalendar) time else (currentTime + time),
                IdsType.GROUP.name,
                currentTime
            )
            // N is also passed as the last LiveLocation field, so start and end come from the same
            // clock read.
            viewModel.insertLiveLocation(liveLocation)
        } else requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked = false
    }

    @Subscribe
    fun onGroupEdit(event: Events.OnGroupEdit) {
        // Updates the stored group object in place, so the detail intent built later carries the
        // new title.
        if (event.group._id == group._id) {
            group.title = event.group.title
            // The page's view may be gone while it stays registered; the title shows on the next one.
            view?.findViewById<TextView>(R.id.tv_name)?.text = group.title

        }
    }

    /**
     * Layout that supplies tv_name, rv_users, sw_enable_location and iv_detail, all of which are
     * looked up in onActivityCreated.
     */
    override fun getLayoutResources(): Int {
        return R.layout.fragment_item_pager
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here, not when the view is destroyed, means events can still arrive while
        // there is no view, which is why onGroupEdit checks view for null.
        EventBus.getDefault().unregister(this)
    }


}
