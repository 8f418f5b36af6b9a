/*
 * Shows the user's conversations in a list nested inside a parent FriendMapFragment.
 * ConversationListViewModel supplies them once contact permission is granted, and an Ads
 * placeholder goes before every fourth entry. Row, chat, profile and location-switch clicks either
 * update the parent map, open an activity, or start or stop location sharing through MapViewModel.
 * Per-action click counters in TinyDB decide when an interstitial is shown before the action runs.
 * currentConversation and currentSwitchView carry a click's target to later callbacks, while
 * EventBus events and LiveData keep rows current and an empty or failed load shows a no-data view
 * with a native ad.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.RemoteProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.UserChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ConversationAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.goneViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askContactPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.visibleViews
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeLimitBottomSheet
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Ads
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.TinyDB
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ConversationListViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import com.pridelio.admob.ads.interstitial.KInterstitialAd
import com.syvidor.k4retrofit.k4retro.imp.KResult

import java.io.Serializable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConversationListFragment : BaseFragment() {

    /**
     * Provides live-location records, sharing checks and online status, which drive the switches
     * and status indicators on the rows.
     */
    private val mapViewModel: MapViewModel by viewModel()

    /**
     * The counter helpers go through requireContext, so they only work while the fragment is
     * attached.
     */
    fun putIntPreferences(key: String, value: Int) {
        TinyDB.getInstance(requireContext()).putInt(key, value)
    }

    fun getIntPreferences(key: String): Int {
        return TinyDB.getInstance(requireContext()).getInt(key)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ConversationListFragment {
            return ConversationListFragment()
        }
    }

    override fun getLayoutResources(): Int {
        return R.layout.fragment_conversation_list
    }

    /**
     * Assigned in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ConversationListViewModel
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = getViewModel()

        // The instance outlives its views and is unregistered only in onDestroy, and greenrobot
        // EventBus throws if the same subscriber registers twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_conversation).layoutManager =
            LinearLayoutManager(getBaseActivity())
        // This first access builds the lazy adapter, which needs requireActivity, so the fragment
        // must already be attached.
        requireView().findViewById<RecyclerView>(R.id.rv_conversation).adapter = adapter
        // A plain row tap makes that conversation current and hands it to the parent map.
        adapter.onItemClick = { conversation, _, _ ->
            currentConversation = conversation
            Log.e("CoversationClick", conversation.friend.lastname)
            friendMapFragment.conversationChange(conversation)
        }
        loadData()
        // Reload hides the no-data and ad views before loading again, so a successful retry is not
        // shown beneath them.
        requireView().findViewById<Button>(R.id.btnReload).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.llNoData).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.nativeAdLayout).visibility = View.GONE
            loadData()
        }

        // Tied to this view and observed once per view, so neither a recreated view nor a resume
        // leaves an old observer behind.
        viewModel.onMessage.observe(viewLifecycleOwner, Observer {
            adapter.updateItem(it)
        })
        mapViewModel.onLiveLocationEnded.observe(viewLifecycleOwner, Observer {
            adapter.onLocationEnableDisabled(it.remoteId)
        })
        mapViewModel.onOnlineStatus.observe(viewLifecycleOwner, Observer {
            adapter.updateUserOnlineStatus(it)
        })

        // The counter is bumped before any action, so the interstitial shows when it reads 0, 4, 8
        // and so on, which is the 1st, 5th and 9th toggle. Both branches act on the switch's state
        // when the action runs, which is after the ad closes in the first branch.
        adapter.onLocationEnable = { conversation, view ->
            currentConversation = conversation
            currentSwitchView = view
            if (getIntPreferences("key_location_click") % 4 == 0) {
                putIntPreferences(
                    "key_location_click", getIntPreferences("key_location_click") + 1
                )
                KInterstitialAd.showInterstitial {
                    // Switched on, a time sheet asks how long to share and reports to
                    // onTimeSelected. Switched off, updates stop only if mapViewModel says sharing
                    // is enabled for this friend.
                    if (currentSwitchView?.isChecked == true) {
                        TimeLimitBottomSheet(::onTimeSelected).show(childFragmentManager, "timelimitdialog")
                    } else if (currentSwitchView?.isChecked == false) {
                        mapViewModel.isLocationEnable(conversation.friend._id.toString()) {
                            if (it) {
                                // If getLocationUpdateService() returns null, the stop call is
                                // skipped.
                                getLocationUpdateService()?.stopLocationUpdates(
                                    conversation.friend._id.toString(), IdsType.USER.name
                                )
                            }
                        }
                    }

                }
            } else {
                putIntPreferences(
                    "key_location_click", getIntPreferences("key_location_click") + 1
                )
                if (currentSwitchView?.isChecked == true) {
                    TimeLimitBottomSheet(::onTimeSelected).show(childFragmentManager, "timelimitdialog")
                } else if (currentSwitchView?.isChecked == false) {
                    mapViewModel.isLocationEnable(conversation.friend._id.toString()) {
                        if (it) {
                            getLocationUpdateService()?.stopLocationUpdates(
                                conversation.friend._id.toString(), IdsType.USER.name
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads currentConversation, so a location toggle must have set it first. With a duration of
     * 3600000 ms picked at startTime T, endTime is T + 3600000, whereas a calendar pick uses the
     * time as given.
     */
    private fun onTimeSelected(isSelected: Boolean, isCalendar: Boolean, time: Long) {
        if (isSelected) {
            val startTime = System.currentTimeMillis()
            // a calendar pick is an absolute end time, otherwise a duration from now
            val endTime = if (isCalendar) time else time + startTime
            mapViewModel.insertLiveLocation(
                LiveLocation(
                    currentConversation.friend._id.toString(),
                    endTime,
                    IdsType.USER.name, startTime
                )
            )
            // Updates start only after the record for this friend has been handed to the view
            // model.
            getLocationUpdateService()?.startLocationUpdate()
        } else {
            // Not selecting a time turns the switch back off, so the row does not show sharing
            // that was never stored.
            currentSwitchView?.isChecked = false
        }
    }

    override fun isAttachLocationService(): Boolean {
        return true
    }

    /**
     * The switch last toggled, kept so the sheet callback can undo it.
     */
    private var currentSwitchView: Switch? = null
    /**
     * Set by row, chat and location clicks and by the first loaded conversation; reading it before
     * any of these throws.
     */
    private lateinit var currentConversation: Conversation
    private val storageService: StorageService by inject()

    /**
     * Lazy, so the click lambdas and requireActivity are bound on first use in onActivityCreated.
     */
    val adapter: ConversationAdapter by lazy {
        ConversationAdapter(storageService, requireActivity() as AppCompatActivity, {
            currentConversation = it
            // Chat opens after an interstitial when the counter is a multiple of 5 (the 1st, 6th
            // and 11th click), and directly otherwise. The conversation travels as a Serializable
            // extra, and the cast throws if it is not one.
            if (getIntPreferences("key_chat_click") % 5 == 0) {
                putIntPreferences(
                    "key_chat_click", getIntPreferences("key_chat_click") + 1
                )
                KInterstitialAd.showInterstitial {
                    val intent = Intent(getBaseActivity(), UserChatActivity::class.java)
                    intent.putExtra(
                        Constants.Extra.CONVERSATION, currentConversation as Serializable
                    )
                    startActivity(intent)
                }
            } else {
                putIntPreferences(
                    "key_chat_click", getIntPreferences("key_chat_click") + 1
                )
                val intent = Intent(getBaseActivity(), UserChatActivity::class.java)
                intent.putExtra(
                    Constants.Extra.CONVERSATION, currentConversation as Serializable
                )
                startActivity(intent)
            }

        }, {
            // Profile clicks use a modulus of 3, so the 1st, 4th and 7th show an interstitial
            // first; only the friend object is passed.
            if (getIntPreferences("key_profile_click") % 3 == 0) {
                putIntPreferences(
                    "key_profile_click", getIntPreferences("key_profile_click") + 1
                )
                KInterstitialAd.showInterstitial {
                    startActivity(
                        Intent(
                            requireActivity(), RemoteProfileActivity::class.java
                        ).putExtra(
                            Constants.Extra.USER, it.friend as Serializable
                        )
                    )
                }
            } else {
                putIntPreferences(
                    "key_profile_click", getIntPreferences("key_profile_click") + 1
                )
                startActivity(
                    Intent(
                        requireActivity(), RemoteProfileActivity::class.java
                    ).putExtra(
                        Constants.Extra.USER, it.friend as Serializable
                    )
                )
            }

        })
    }

    /**
     * The list is shown first, and the conversations are observed only once contact permission is
     * granted. The observer is tied to viewLifecycleOwner, so it ends with the view.
     */
    private fun loadData() {
        requireView().findViewById<RecyclerView>(R.id.rv_conversation).visibleViews()
        askContactPermission {
            viewModel.conversations().observe(viewLifecycleOwner, Observer {
                when (it) {
                    is KResult.Success -> {
                        if (it.data?.isNotEmpty() == true) {
                            requireView().findViewById<LinearLayout>(R.id.llNoData).goneViews()

                            // Only index 0 acts, so this just makes the first conversation current
                            // and shows it on the map.
                            it.data?.forEachIndexed { index, item ->
                                if (index == 0) {
                                    currentConversation = item
                                    friendMapFragment.conversationChange(item)
                                }
                            }
                            // an ad slot before every fourth conversation
                            val items = ArrayList<Any>()
                            // With six conversations, Ads go in at indices 0 and 4, giving Ads,
                            // c0, c1, c2, c3, Ads, c4, c5, which is eight items.
                            it.data?.forEachIndexed { index, item ->
                                if (index % 4 == 0) {
                                    items.add(Ads())
                                }
                                items.add(item)
                            }
                            adapter.items = items
                            // Passes the list including Ads, so the indices used for
                            // notifyItemChanged match adapter positions.
                            updateLocationEnabled(adapter.items)
                        } else {
                            // An empty but successful list counts as no data.
                            loadAd()
                        }
                    }
                    is KResult.Failure -> {
                        toast(getBaseActivity(), getString(R.string.something_went_wrong_msg))
                        requireView().findViewById<LinearLayout>(R.id.llNoData).visibility = View.VISIBLE
                        // loadAd shows the no-data view, and the ad again once one has loaded.
                        loadAd()
                    }
                    is KResult.Loading -> {
                        if (it.isLoading) {
                            requireView().findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
                        } else {
                            // When loading ends, the list is made visible again after the progress
                            // bar hides.
                            requireView().findViewById<ProgressBar>(R.id.pb_loading).visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.rv_conversation).visibility =
                                View.VISIBLE
                        }
                    }
                }
            })
        }
    }

    /**
     * Each Conversation asks the map view model whether sharing is on, stores the answer on the
     * item and refreshes only that position. Non-conversation entries are skipped but still count
     * toward the index.
     */
    fun updateLocationEnabled(data: List<Any>) {
        data.forEachIndexed { index, item ->
            if (item is Conversation) {
                mapViewModel.hasLocationShareEnable(
                    item.friend._id.toString()
                ) {
                    Log.e("Location Status", "${item.friend.firstname} $it")
                    item.isLocationEnabled = it
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Set only after a native ad has loaded. After that, loadAd just re-shows the existing layout
     * instead of requesting another ad.
     */
    private var isAdLoaded = false
    private fun loadAd() {
        requireView().findViewById<LinearLayout>(R.id.llNoData)
            .visibleViews()
        requireView().findViewById<RecyclerView>(R.id.rv_conversation)
            .goneViews()
        if (!isAdLoaded) {
            loadNativeAd(
                requireView().findViewById<FrameLayout>(R.id.nativeAdLayout),
                R.layout.native_grid_ad
            ) {
                // requireView throws IllegalStateException if the ad loads after the view is
                // destroyed; the catch leaves isAdLoaded false in that case.
                try {
                    requireView().findViewById<FrameLayout>(R.id.nativeAdLayout)
                        .visibleViews()
                    isAdLoaded = true
                } catch (e: IllegalStateException) {
                    // the view may already be gone when the ad arrives
                }

            }
        } else {
            requireView().findViewById<FrameLayout>(R.id.nativeAdLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Delegates to the adapter's Filter, which filters asynchronously.
     */
    fun filter(text: String) {
        adapter.filter.filter(text)
    }

    /**
     * Resolved on first use, so this fragment must be nested in a FriendMapFragment or the cast
     * throws.
     */
    private val friendMapFragment: FriendMapFragment by lazy {
        parentFragment as FriendMapFragment
    }

    /**
     * Runs on the posting thread (greenrobot default). A null conversation adds nothing, and if
     * the list then holds no Conversation entries, only ads or nothing, the no-data view and ad
     * are shown.
     */
    @Subscribe
    fun onNewConversation(event: Events.OnNewConversation) {
        event.conversation?.let {
            adapter.addItem(it)
        }
        if (adapter.items.filterIsInstance(Conversation::class.java).isEmpty()) {
            loadAd()
        }

    }

    @Subscribe
    fun onNewConversationReply(event: Events.OnNewReply) {
        // Passes the reply to the adapter, which updates the matching conversation's last message.
        adapter.updateLastMessage(event.conversationReply)
    }

    /**
     * Unregistering here rather than when the view is destroyed keeps one registration for the
     * fragment's whole life, matching the guard in onActivityCreated.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
