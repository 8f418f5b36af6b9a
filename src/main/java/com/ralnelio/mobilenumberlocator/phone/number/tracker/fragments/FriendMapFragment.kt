/*
 * Shows a map screen whose child fragments for the map, user details and conversation list are
 * looked up by tag, and keeps the map in step with the chosen conversation. conversationChange
 * stores the selection in currentObject, and later panel expansions and motion-layout transitions
 * read it to decide between centering on the current location and passing the conversation to the
 * map. onViewCreated offsets the group selector below the status bar and wires buttons that open
 * contact or place-search screens, some only after an interstitial ad.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.motion.widget.MotionLayout
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.SearchPlaces
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.UserContactActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.addTransitionListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askContactPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.findFragmentByTag
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.MapBoxBaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setMarginTop
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.mainviews.viewutils.SlidingUpPanelLayout
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.Serializable

class FriendMapFragment : BaseFragment() {

    /**
     * Supplies the user whose _id is compared with a selected conversation's friend id to decide
     * whether the map just centers on the current location.
     */
    private val viewModel: MapViewModel by lazy {
        getViewModel<MapViewModel>()
    }
    /**
     * Each child lookup runs once, on first access; if the tag is not yet attached then, the null
     * result is cached by lazy and kept for this fragment's lifetime.
     */
    private val mapFragment by lazy {
        findFragmentByTag("mapFragment") as? MapBoxBaseFragment
    }
    private val userFragment by lazy {
        findFragmentByTag("userFragment") as? UserFragment
    }
    /**
     * The add-friend handlers cast this with a hard as and read its adapter items, so the list
     * fragment must be attached before either button is tapped.
     */
    internal val conversationListFragment by lazy {
        findFragmentByTag("conversationListFragment") as? ConversationListFragment
    }


    /**
     * Null means nothing is selected; only a Conversation is acted on, and values of any other
     * type match neither when branch, so nothing happens for them.
     */
    private var currentObject: Any? = null

    companion object {
        @JvmStatic
        fun newInstance() =
            FriendMapFragment()
    }


    override fun getLayoutResources(): Int {
        return R.layout.fragment_friend_map
    }


    /**
     * When the panel is expanded, no selection, or a conversation whose friend is the user itself,
     * centers on the current location; any other conversation goes to the map, but only when the
     * map child is a MapFragment.
     */
    private val simplePanelListener = object : SlidingUpPanelLayout.SimplePanelSlideListener() {
        override fun onPanelExpanded(panel: View?) {
            super.onPanelExpanded(panel)
            context!!.log("")
            when {
                currentObject == null -> {
                    mapFragment?.animateToCurrentLocation()
                }
                currentObject is Conversation -> {
                    if ((currentObject as Conversation).friend._id == viewModel.user._id) {
                        mapFragment?.animateToCurrentLocation()
                    } else {
                        (mapFragment as? MapFragment)?.setCurrentObj(currentObject)
                    }
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keep the group selector below the status bar
        val context: Context = requireActivity()
        // getIdentifier returns 0 when the resource is missing, so the height falls back to 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        // The margin is the status bar height plus 20 pixels, for example 24 + 20 = 44, or just 20
        // when the dimension is not found.
        requireView().findViewById<RelativeLayout>(R.id.cvGroupSelector).setMarginTop(statusBarHeight + 20)

        requireView().findViewById<ImageView>(R.id.iv_map_type).setOnClickListener {
            mapFragment?.toggleMapStyle()
        }

        requireView().findViewById<ImageView>(R.id.iv_add_frnd).setOnClickListener {
            // This icon asks for contact permission before showing the ad, and the contact screen
            // is started only inside the ad callback, carrying the current conversation list as a
            // Serializable extra.
            askContactPermission {
                KInterstitialAd.showInterstitial {
                    val intent = Intent(requireActivity(), UserContactActivity::class.java)
                    intent.putExtra(
                        Constants.Extra.CONVERSATION_LIST,
                        (conversationListFragment as ConversationListFragment).adapter.items as Serializable
                    )
                    startActivity(intent)
                }
            }

        }
        requireView().findViewById<View>(R.id.view_searchplaces).setOnClickListener {
            val intent = Intent(requireActivity(), SearchPlaces::class.java)
            startActivity(intent)

        }

        // Same launch as the icon above, but without asking for contact permission first.
        requireView().findViewById<Button>(R.id.btn_add_frnd).setOnClickListener {
            KInterstitialAd.showInterstitial {
                val intent = Intent(requireActivity(), UserContactActivity::class.java)
                intent.putExtra(
                    Constants.Extra.CONVERSATION_LIST,
                    (conversationListFragment as ConversationListFragment).adapter.items as Serializable
                )
                startActivity(intent)
            }

        }

        val motionLayout = requireView().findViewById<MotionLayout>(R.id.motion_layout)

        // Only a progress of exactly 1f counts as closed, with zoom 15.0 when nothing is selected;
        // every other progress value, including each intermediate frame, takes the opened branch
        // with zoom 13.0, so these map calls can repeat many times in one transition.
        motionLayout.addTransitionListener(
            onTransitionChange = { _, _, _, progress ->
                if (progress == 1f) {
                    Log.e("UserSheet", "Closed")
                    when {
                        currentObject == null -> {
                            mapFragment?.animateToCurrentLocation(15.0)
                        }
                        currentObject is Conversation -> {
                            if ((currentObject as Conversation).friend._id == viewModel.user._id) {
                                mapFragment?.animateToCurrentLocation()
                            } else {
                                (mapFragment as? MapFragment)?.setCurrentObj(currentObject)
                            }
                        }
                    }
                } else {
                    Log.e("UserSheet", "Opened")
                    when {
                        currentObject == null -> {
                            mapFragment?.animateToCurrentLocation(13.0)
                        }
                        currentObject is Conversation -> {
                            if ((currentObject as Conversation).friend._id == viewModel.user._id) {
                                mapFragment?.animateToCurrentLocation()
                            } else {
                                (mapFragment as? MapFragment)?.setCurrentObj(currentObject)
                            }
                        }
                    }
                }
            }
        )


        // Centers the map once when the view is created; if the map child is not found, the safe
        // call does nothing.
        mapFragment?.animateToCurrentLocation()

    }


    /**
     * Stores the selection for later panel and transition events and sends it to the map right
     * away.
     */
    fun conversationChange(conversation: Conversation) {
        currentObject = conversation
        (mapFragment as? MapFragment)?.setCurrentObj(conversation)
    }


    /**
     * Runs the base handling first, then forwards the same address, possibly null, to the user
     * fragment if it is attached.
     */
    override fun onAddressFound(address: String?) {
        super.onAddressFound(address)
        userFragment?.onAddressFound(address)
    }

    override fun onResume() {
        super.onResume()
        // Hides the location-share switch on every resume, including a return from the contact or
        // place-search screens.
        userFragment?.showHideLocationShareSwitch(false)
    }

}
