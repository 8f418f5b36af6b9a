/*
 * Shows the signed-in user's avatar, name and current address, and drives a switch that starts or
 * stops live-location sharing for the group or user passed to setCurrentObj. Turning the switch on
 * opens a time-limit sheet whose callback, onTimeSelected, shows an interstitial, stores a
 * LiveLocation and starts the location service. Turning it off asks the view model whether sharing
 * is active and stops updates if it is. currentObject is the shared state from which getCurrentId
 * and getIdsType derive the id and its type for every one of these calls.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TextView

import org.koin.androidx.viewmodel.ext.android.viewModel

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.ProfileActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeLimitBottomSheet
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.LiveLocation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.IdsType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import com.pridelio.admob.ads.interstitial.KInterstitialAd

import de.hdodenhof.circleimageview.CircleImageView

class UserFragment : BaseFragment() {
    /**
     * Holds the Group or User being shared with, and decides both the id and the ids type sent to
     * the view model and the service.
     */
    private var currentObject: Any? = null
    internal val viewModel: MapViewModel by viewModel()
    override fun getLayoutResources(): Int {
        return R.layout.fragment_user
    }

    override fun isAttachLocationService(): Boolean {
        return true
    }

    /**
     * Uses requireView, so this must only be called while the view exists.
     */
    fun showHideLocationShareSwitch(isShow: Boolean) {
        requireView().findViewById<Switch>(R.id.sw_enable_location).visibility =
            if (isShow) View.VISIBLE else View.GONE

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.initUsername(viewModel.user, requireActivity())
        requireView().findViewById<CircleImageView>(R.id.iv_profile)
            .loadImage(viewModel.user._id)
        requireView().findViewById<TextView>(R.id.tv_name).text =
            viewModel.user.firstname + " " + viewModel.user.lastname
        requireView().findViewById<CircleImageView>(R.id.iv_profile).setOnClickListener {
            val intent = Intent(requireActivity(), ProfileActivity::class.java)
            startActivity(intent)
        }
        // A click toggles the switch before this listener runs, so isChecked already holds the new
        // state: true means the user is enabling sharing.
        requireView().findViewById<Switch>(R.id.sw_enable_location).setOnClickListener {
            if (requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked) {
                TimeLimitBottomSheet(::onTimeSelected).show(childFragmentManager, "timelimitdialog")
            } else {
                // Updates are stopped only when the view model reports sharing active for this id,
                // so switching off with nothing active makes no service call.
                viewModel.isLocationEnable(getCurrentId()) {
                    if (it) {
                        locationUpdateService?.stopLocationUpdates(
                            getCurrentId(),
                            getIdsType()
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed once for the fragment's life, not again on every resume.
        viewModel.onLiveLocationEnded.observe(this) {
            // An ended session for any other id leaves the switch untouched.
            if (it.remoteId == getCurrentId()) {
                requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked = false
            }
        }
    }

    private fun checkLocation() {
        // Resyncs the switch with the stored state whenever the target changes.
        viewModel.isLocationEnable(getCurrentId()) { isEnable ->
            requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked = isEnable
        }
    }

    /**
     * The switch is already checked when this runs. A cancelled choice unchecks it, and a null
     * current id leaves it as it is with nothing stored.
     */
    internal fun onTimeSelected(isSelected: Boolean, isCalendar: Boolean, selectedTime: Long) {
        getCurrentId()?.let { currentId ->
            if (isSelected) {
                // The insert and the service start happen only when the callback passed to
                // showInterstitial runs.
                KInterstitialAd.showInterstitial {
                    val time = System.currentTimeMillis()
                    // Without isCalendar, selectedTime is a duration added to now: at now T,
                    // 3,600,000 ms gives T + 3,600,000. With isCalendar it is passed on as an
                    // absolute time. The last argument is now.
                    val liveLocation = LiveLocation(
                        currentId,
                        if (isCalendar) selectedTime else selectedTime + time,
                        getIdsType(),
                        time
                    )
                    viewModel.insertLiveLocation(liveLocation)
                    locationUpdateService?.startLocationUpdate()
                }
            } else {
                requireView().findViewById<Switch>(R.id.sw_enable_location).isChecked = false
            }
        }
    }

    fun setCurrentObj(current: Any?) {
        currentObject = current
        checkLocation()
    }

    override fun onAddressFound(address: String?) {
        super.onAddressFound(address)
        // A null or blank address shows the no_address_found string instead.
        requireView().findViewById<TextView>(R.id.tv_address).text =
            if (address.isNullOrBlank()) {
                getString(R.string.no_address_found)
            } else {
                address
            }
    }

    internal fun getCurrentId(): String? {
        // A Group gives its own _id. Any other value is read through the User branch.
        if (currentObject is Group) {
            (currentObject as? Group)?.let {
                return it._id
            }
        } else {
            return (currentObject as? User)?._id.toString()
        }
        return null
    }

    /** A group is shared with as a group, a single user one to one. */
    private fun getIdsType() = if (currentObject is Group) IdsType.GROUP.name else IdsType.USER.name
}
