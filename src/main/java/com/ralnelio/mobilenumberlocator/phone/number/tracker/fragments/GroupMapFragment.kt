/*
 * Shows a chosen group on top of a map and passes that group to child fragments that this fragment
 * finds by tag. Tapping the selector card or the dim overlay shows or hides a dropdown frame with
 * slide animations. Header buttons show an interstitial ad first and then open a group screen.
 * groupChange is where a new group comes in: it stores currentGroup, fills the header, closes the
 * dropdown if it is open, and hands the group to the user list, user and map fragments.
 * currentUser and the motion layout move the map camera.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.AddNewParticipantsActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupUserMapActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.UserInviteCodeActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapBoxBaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.addTransitionListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.findFragmentByTag
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getViewHeight
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setAnimationListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setMarginTop
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.mainviews.viewutils.SlidingUpPanelLayout
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel

import com.pridelio.admob.ads.interstitial.KInterstitialAd

import org.koin.androidx.viewmodel.ext.android.viewModel

class GroupMapFragment : BaseFragment() {
    /**
     * Koin supplies this view model; here it is only read in currentUser to compare the tapped
     * user with the signed-in user.
     */
    private val viewModel: MapViewModel by viewModel()

    /**
     * Loaded lazily, so the activity must be attached on first use. The same cached Animation is
     * reused on every toggle, and showHideGroupSelector sets its listener again each time.
     */
    private val fromTopToBottomAnim by lazy {
        AnimationUtils.loadAnimation(requireActivity(), R.anim.from_top_to_bottom)
    }
    private val fromBottomToTopAnim by lazy {
        AnimationUtils.loadAnimation(requireActivity(), R.anim.from_bottom_to_top_hide)
    }

    /**
     * Kotlin lazy caches whatever the first lookup returns, including null. A fragment that is not
     * yet added on first access stays null for the life of this fragment.
     */
    private val groupUserListFragment by lazy { findFragmentByTag("groupUserListFragment") as? GroupUserListFragment }
    private val mapFragment by lazy { findFragmentByTag("mapFragment") as? MapBoxBaseFragment }
    private val userFragment by lazy { findFragmentByTag("userFragment") as? UserFragment }

    /**
     * When the sliding panel is fully expanded, this recentres the camera on the current location
     * at the map's default zoom.
     */
    private val simplePanelListener = object : SlidingUpPanelLayout.SimplePanelSlideListener() {
        override fun onPanelExpanded(panel: View?) {
            super.onPanelExpanded(panel)
            mapFragment?.animateToCurrentLocation()
        }
    }

    /**
     * Stays null until groupChange runs. startForCurrentGroup checks it, but the add-user button
     * passes it as an extra even when it is null.
     */
    private var currentGroup: Group? = null

    override fun getLayoutResources(): Int {
        return R.layout.fragment_group_map
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These offsets are raw pixels.
        requireView().findViewById<CardView>(R.id.cvGroupSelector).setMarginTop(requireActivity().getStatusBarHeight() + 20)

        // The group panel sits below the selector with a 15 px gap.
        requireView().findViewById<ConstraintLayout>(R.id.csGroup)
            .setMarginTop(requireActivity().getStatusBarHeight() + 20 + requireView().findViewById<CardView>(R.id.cvGroupSelector).getViewHeight() + 15)

        // Only a progress of exactly 1f picks zoom 15. Every other value, for example 0.5 partway
        // through the transition, picks 13, so the camera is asked to animate on each progress
        // update.
        requireView().findViewById<MotionLayout>(R.id.motion_layout).addTransitionListener(onTransitionChange = { _, _, _, progress ->
            if (progress == 1f) {
                mapFragment?.animateToCurrentLocation(15.0)
            } else {
                mapFragment?.animateToCurrentLocation(13.0)
            }
        })
        // Centres the map once when the view is created, before any group is loaded.
        mapFragment?.animateToCurrentLocation()

        // The card and the overlay both toggle the dropdown, so a tap outside the open dropdown
        // closes it.
        requireView().findViewById<CardView>(R.id.cvGroupSelector).setOnClickListener {
            showHideGroupSelector()
        }
        requireView().findViewById<View>(R.id.transparentView).setOnClickListener {
            showHideGroupSelector()
        }

        /**
         * click listeners
         */
        requireView().findViewById<ImageView>(R.id.iv_chat).setOnClickListener {
            startForCurrentGroup(GroupChatActivity::class.java)
        }
        requireView().findViewById<Button>(R.id.btn_invite).setOnClickListener {
            startForCurrentGroup(UserInviteCodeActivity::class.java)
        }
        requireView().findViewById<Button>(R.id.btn_add_user).setOnClickListener {
            // The screen opens only from the ad callback. The flag is sent as the string "true",
            // not a boolean.
            KInterstitialAd.showInterstitial {
                Intent(requireActivity(), AddNewParticipantsActivity::class.java).apply {
                    putExtra(Constants.Extra.ADD_USER_TO_GROUP, "true")
                    putExtra(Constants.Extra.GROUP, currentGroup)
                    startActivity(this)
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_group_pic).setOnClickListener {
            startForCurrentGroup(GroupUserMapActivity::class.java)
        }
        requireView().findViewById<ImageView>(R.id.iv_map_type).setOnClickListener {
            mapFragment?.toggleMapStyle()
        }

        // Starting hidden means the first toggle takes the opening branch of
        // showHideGroupSelector.
        requireView().findViewById<FrameLayout>(R.id.fmGroupSelector).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the location-share switch is shown again whenever this screen
        // comes back into view.
        userFragment?.showHideLocationShareSwitch(true)

    }

    /**
     * Forwards the address to the user fragment as well as the base fragment, so both get the same
     * value, null included.
     */
    override fun onAddressFound(address: String?) {
        super.onAddressFound(address)
        userFragment?.onAddressFound(address)
    }

    /**
     * Reads the platform's status_bar_height dimension. If the identifier lookup gives 0 the
     * height is taken as 0, and the selector's top margin becomes just 20.
     */
    private fun Context.getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Branches on the frame's current visibility. When closing, the overlay is hidden at once and
     * the frame is made GONE only in the animation callback. When opening, the frame is made
     * VISIBLE before its animation starts so the slide can be seen, and the overlay is dimmed and
     * shown in the callback.
     */
    private fun showHideGroupSelector() {
        if (requireView().findViewById<FrameLayout>(R.id.fmGroupSelector)
                .visibility == View.VISIBLE
        ) {
            requireView().findViewById<FrameLayout>(R.id.fmGroupSelector)
                .startAnimation(fromBottomToTopAnim)
            requireView().findViewById<View>(R.id.transparentView).goneViews()

            fromBottomToTopAnim.setAnimationListener {
                requireView().findViewById<FrameLayout>(R.id.fmGroupSelector).visibility =
                    View.GONE
                requireView()
                    .findViewById<View>(R.id.transparentView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            android.R.color.transparent
                        )
                    )
            }
        } else {
            requireView().findViewById<FrameLayout>(R.id.fmGroupSelector).visibility =
                View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fmGroupSelector)
                .startAnimation(fromTopToBottomAnim)

            fromTopToBottomAnim.setAnimationListener {
                requireView().findViewById<FrameLayout>(R.id.fmGroupSelector).visibility =
                    View.VISIBLE
                requireView()
                    .findViewById<View>(R.id.transparentView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.transparent_bg
                        )
                    )
                requireView().findViewById<View>(R.id.transparentView).visibleViews()
            }
        }
    }

    /**
     * A null group is accepted: the title becomes null and loadImage gets a null id, while the
     * child fragments still receive the null.
     */
    fun groupChange(group: Group?) {
        currentGroup = group
        requireView().findViewById<ImageView>(R.id.iv_group_pic)
            .loadImage(group?._id)
        requireView().findViewById<TextView>(R.id.tv_group_name).text = group?.title
        // Closes the selector only if it is open, so the first group load leaves it shut.
        if (requireView().findViewById<FrameLayout>(R.id.fmGroupSelector).visibility == View.VISIBLE) showHideGroupSelector()
        // Uses currentGroup, which was set to group above, so the list gets the same group as the
        // other fragments.
        groupUserListFragment?.setUsers(currentGroup)
        userFragment?.setCurrentObj(group)
        (mapFragment as? MapFragment)?.setCurrentObj(group)
    }

    fun currentUser(user: User) {
        // When the tapped user's id matches the signed-in user's id, the camera goes to the device
        // location; for any other user it goes to that user.
        if (user._id == viewModel.user._id)
            mapFragment?.animateToCurrentLocation()
        else
            mapFragment?.animateToCurrentUser(user)
    }

    /** Opens the screen for the current group, from the ad callback. With no current group, nothing opens. */
    private fun startForCurrentGroup(screen: Class<*>) {
        // The null check runs inside the ad callback, so the ad is still shown when no group is
        // selected and only the screen is skipped.
        KInterstitialAd.showInterstitial {
            if (currentGroup != null) {
                startActivity(Intent(requireActivity(), screen).apply {
                    putExtra(Constants.Extra.GROUP, currentGroup)
                })
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): GroupMapFragment {
            return GroupMapFragment()
        }
    }
}
