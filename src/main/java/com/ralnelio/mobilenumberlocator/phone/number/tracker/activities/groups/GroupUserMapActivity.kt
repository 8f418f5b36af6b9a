/*
 * Shows one group on a Mapbox map, with a horizontal strip of members and a bottom sheet that
 * opens with details when a marker is tapped. The group comes from the launching intent.
 * onActivityCreated registers with EventBus, fills the strip, binds the bottom sheet, wires the
 * clicks and starts observing the view model's LiveData. Location events for this group add or
 * move markers, and membership events change the strip or close the screen. The switch starts
 * sharing through TimeLimitBottomSheet and onTimeSelected, or stops it, and onResume resyncs the
 * switch from the view model.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.RemoteProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.UserItemAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapboxBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeLimitBottomSheet
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.MarkerData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView

import kotlinx.android.synthetic.main.activity_group_map2.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupUserMapActivity : MapboxBaseActivity() {
    /**
     * Read once from the intent; the cast fails on first use if the GROUP extra is absent or holds
     * something other than a Group.
     */
    private val currentGroup by lazy { intent.getSerializableExtra(Constants.Extra.GROUP) as Group }
    private val storageService by inject<StorageService>()
    private val viewModel by viewModel<GroupViewModel>()
    /**
     * Taps on a member in the strip are routed to onUserClick.
     */
    private val adapter by lazy { UserItemAdapter(storageService, ::onUserClick) }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // EventBus throws when the same subscriber registers twice, so the check guards against a
        // repeated call to this hook.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        rv_users.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv_users.adapter = adapter
        // The strip starts with the group's members, as GroupUserListFragment fills it on the dashboard.
        adapter.setGroup(currentGroup)
        adapter.setItems(currentGroup.users)
        // This assigns the lateinit behavior field, so onBackPressed depends on this method having
        // already run.
        behavior = BottomSheetBehavior.from<View>(bottom_sheet)
        tv_name.text = currentGroup.title
        tv_group_name.text = currentGroup.title
        clickListeners()
        observeUpdates()
    }

    private fun clickListeners() {

        iv_chat.setOnClickListener {
            KInterstitialAd.showInterstitial {
                startActivity(
                    Intent(this, GroupChatActivity::class.java).apply {
                        putExtra(Constants.Extra.GROUP, currentGroup)
                    }
                )
            }
        }

        tv_group_name.setOnClickListener {
            // The adapter's current list replaces the group's users, so the detail screen sees
            // members added or removed since this screen opened.
            currentGroup.users = adapter.getUsers()
            startActivity(Intent(this, GroupDetailActivity::class.java).apply {
                putExtra(Constants.Extra.GROUP, currentGroup)
            })
        }

        iv_detail.setOnClickListener {
            currentGroup.users = adapter.getUsers()
            startActivity(Intent(this, GroupDetailActivity::class.java).apply {
                putExtra(Constants.Extra.GROUP, currentGroup)
            })
        }

        // isChecked already holds the new state when the click fires. Turning the switch on only
        // opens the picker, and the real start happens in onTimeSelected.
        sw_enable_location.setOnClickListener {
            if (sw_enable_location.isChecked)
                TimeLimitBottomSheet(::onTimeSelected).show(
                    supportFragmentManager,
                    "timelimitdialog"
                )
            else {
                // Updates are stopped only when a LiveLocation row exists for this group;
                // otherwise unchecking the switch changes nothing else.
                viewModel.findLiveLocationByRemoteId(currentGroup._id) {
                    if (it != null)
                        locationUpdateService?.stopLocationUpdates(
                            currentGroup._id,
                            IdsType.GROUP.name
                        )
                }

            }
        }
        iv_map_type.setOnClickListener {
            toggleMapStyle()
        }
    }

    private fun onTimeSelected(isTime: Boolean, isCalendar: Boolean, timeInMillis: Long) {
        if (isTime) {
            // For example, a one-hour duration (3,600,000 ms) picked at now = 1,000,000 gives an
            // end time of 4,600,000. The creation time is stored as now.
            val currentTimeMillis = System.currentTimeMillis()
            // A duration is counted from now; a calendar pick is already an absolute time
            val liveLocation = LiveLocation(
                currentGroup._id,
                if (isCalendar.not()) timeInMillis + currentTimeMillis else timeInMillis,
                IdsType.GROUP.name,
                currentTimeMillis
            )
            // The row is saved before updates start, which records this group as sharing with an
            // end time.
            viewModel.insertLiveLocation(liveLocation)
            locationUpdateService?.startLocationUpdate()

        } else {
            // No time was chosen, so the switch that the click had turned on is reverted.
            sw_enable_location.isChecked = false
        }
    }

    override fun getMapBoxView(): MapView = mapView

    override fun getLayoutRes() = R.layout.activity_group_map2

    /**
     * Every map click is reported as handled, and nothing else happens.
     */
    override fun onMapClick(point: LatLng): Boolean {
        return true
    }

    override fun onLocationUpdate(location: Location) {

    }

    override fun onAddressFound(address: String?) {
        tv_address.text = address
    }

    private fun onUserClick(user: User) {
        // Tapping your own entry centres on the device location, and tapping any other member
        // animates to that user.
        if (user._id == viewModel.user._id) {
            animateToCurrentLocation()
        } else {
            animateUser(user)
        }
    }

    private fun showUserDetail(markerData: MarkerData) {
        // The address arrives later through onAddressFound, which writes it into tv_address.
        fetchAddress(markerData.latLng)
        Utils.initUsername(markerData.user, this)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        tv_user_name.text =
            getString(R.string.friend_name_text, markerData.user?.firstname, markerData.user?.lastname)
        // islive picks both the dot image and its label: green with the live text, or red with the
        // off text.
        iv_location_enable.setImageResource(if (markerData.islive) {
            tv_lc_text.text = getString(R.string.live_location)
            R.drawable.green_dot
        }
        else {
            tv_lc_text.text = getString(R.string.live_location_off)
            R.drawable.red_dot
        }

        )
        loadImage(imageView = profile_image, id = markerData.user?._id)

        profile_image.setOnClickListener {
            startActivity(Intent(this, RemoteProfileActivity::class.java).apply {
                putExtra(Constants.Extra.USER, markerData.user)
            })
        }
        // The distance is filled in asynchronously when the callback delivers it.
        calculateDistance(markerData.latLng){
            tv_distance.text = getString(R.string.distance_text,it)
        }

    }

    override fun onResume() {
        super.onResume()
        // The switch is re-read on every resume, because sharing may have been started or ended
        // while another screen was in front.
        viewModel.hasLocationEnabled(currentGroup._id) {
            sw_enable_location.isChecked = it
        }
    }

    /**
     * Observed once, from onActivityCreated, not again on every resume.
     */
    private fun observeUpdates() {
        viewModel.onOnlineStatus.observe(this, Observer {
            adapter.updateUserOnlineStatus(it)
            // Each status change reaches both the member strip and the map markers.
            updateUserStatus(it)
        })
        viewModel.onLiveLocationEnded.observe(this, Observer {
            if (it.remoteId == currentGroup._id)
                sw_enable_location.isChecked = false
        })
        viewModel.onGroupLocationUpdate.observe(this, Observer {
            // Events for other groups are ignored, and roomId is compared against this group's id.
            if (currentGroup._id == it.roomId) {
                val user = it.user
                Utils.initUsername(user, this)
                // A marker view comes back only when the call returns non-null. Its tag holds a
                // User that is read at click time, so each handler acts on the user that the
                // marker currently carries.
                addOrUpdateMarker(user, LatLng(it.lat, it.lng))?.let {view ->
                    view.findViewById<ImageView>(R.id.ivDirection)?.setOnClickListener {
                        getDirectionForUser(view.tag as User)
                    }
                    view.findViewById<ImageView>(R.id.ivNavigation)?.setOnClickListener {
                        startNavigation()
                    }
                    view.findViewById<RelativeLayout>(R.id.rl_marker)?.setOnClickListener {
                        (findMarkerDataByUser(view.tag as User))?.let { markerData ->
                            showUserDetail(markerData)
                        }
                    }
                }
            }
        })

        viewModel.onStopGroupLocationUpdates.observe(this, Observer {
            if (currentGroup._id == it.roomId) {
                // The marker stays on the map and only its online state is updated for that user.
                updateMarkerIsOnline(it.user)
            }
        })
        viewModel.onAddGroupUsers.observe(this, Observer {
            if (currentGroup._id == it._id)
                // The new members are added to the strip; currentGroup.users itself is only
                // refreshed when a detail screen is opened.
                adapter.addUsers(it.users)
        })
        viewModel.onUserRemovedFromGroup.observe(this, Observer {
            if (currentGroup._id == it.groupId) {
                // When removeItem returns true the screen closes; otherwise the strip simply loses
                // that member.
                if (adapter.removeItem(it.user))
                    finish()
            }
        })
        // Deleting this group closes the screen.
        viewModel.onDeleteGroup.observe(this, Observer {
            if (currentGroup._id == it._id)
                finish()
        })

    }

    private lateinit var behavior: BottomSheetBehavior<View>

    override fun onBackPressed() {
        // Back collapses an expanded detail sheet first, and only a second press leaves the
        // screen.
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else
            super.onBackPressed()
    }

    override fun onDestroy() {
        // This pairs with the registration in onActivityCreated, so the bus stops delivering to a
        // destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The EventBus path removes the member from the strip but never finishes the screen, unlike
     * the LiveData removal path above.
     */
    @Subscribe
    fun onLeaveGroup(event: Events.OnDeleteUserFromGroup) {
        val groupUser = event.groupUser
        if (groupUser.groupId == currentGroup._id)
            adapter.removeItem(event.groupUser.user)
    }

}
