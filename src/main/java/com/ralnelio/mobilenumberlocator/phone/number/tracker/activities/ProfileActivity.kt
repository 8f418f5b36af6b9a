/*
 * Runs the profile screen: it shows the signed-in user's name, phone, email and picture, and lets
 * them edit the profile, change the password, choose a new picture, switch the app language and
 * log out. onActivityReady loads the user from ProfileViewModel, wires every click listener and
 * fills the views through updateUi. The user field is state shared by the edit dialog, updateUi,
 * the picture upload and logout. A picked image goes through updateProfilePic, which shrinks it,
 * encodes it as Base64 and sends it through the view model, then shows the reply in a toast.
 * storageService has to be set before socketApi is first read.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadImage
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBitmap
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.resize
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toBase64String
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadNativeAd
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.ChangePasswordDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.EditProfileDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.ProfilePicSelectDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UpdateUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.pridelio.admob.ads.interstitial.KInterstitialAd

import kotlinx.android.synthetic.main.activity_profile.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.browse
import org.jetbrains.anko.share
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.LocaleManager

class ProfileActivity : BaseActivity() {

    /**
     * Assigned at the start of onActivityReady from Koin. Nothing may read it before then,
     * including the lazy socketApi below.
     */
    private lateinit var storageService: StorageService
    var googleSignInClient: GoogleSignInClient? = null
    /**
     * Set from the view model in onActivityReady and replaced when the edit dialog returns.
     * updateUi may overwrite its name fields in place.
     */
    internal lateinit var user: User
    val viewModel: ProfileViewModel by viewModel()
    /**
     * Built on first use with whatever storageService holds at that moment. Reading it before
     * onActivityReady assigns storageService throws UninitializedPropertyAccessException.
     */
    internal val socketApi by lazy {
        SocketApi(storageService)
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        storageService = getKoin().get()

        // Asks Google sign-in for an ID token for the app's web client id and for the email. The
        // client is kept only so logout can sign out of Google.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(
                getString(R.string.default_web_client_id)
            ).requestEmail().build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        loadNativeAd(nativeAdLayout, R.layout.native_banner_ad)

        // Must run before any listener fires or updateUi is called, because they all read user.
        user = viewModel.getUser()

        // One dialog instance is shared by iv_camera and cns_pic. Its callback shows the picked
        // URI at once, before the upload below has finished.
        val dialog = ProfilePicSelectDialog { dialog, uri ->
            loadImage(iv_profile, uri)
            updateProfilePic(uri)
            dialog.dismiss()
        }

        // Turns the current locale code into a list index, then into that entry's title.
        tv_default_lang.text =
            getSelectedLanguageByIndex(
                getIndexOfSelectedLanguage(LocaleManager.getCurrentLanguage(this@ProfileActivity))
            ).title
        loadImage(iv_profile, user._id)
        updateUi()

        iv_camera.setOnClickListener {
            // Opening the picture dialog is passed as the interstitial's callback instead of being
            // called directly.
            KInterstitialAd.showInterstitial {
                dialog.show(supportFragmentManager, "SelectProfilePic")
            }
        }

        cns_profile.setOnClickListener {
            // The dialog gets the current user object, which may already carry a contact name
            // written by updateUi. Its result replaces user and the screen is refreshed.
            EditProfileDialog(user) { updatedUser ->
                user = updatedUser
                updateUi()
            }.show(supportFragmentManager, "EditProfileDialog")
        }

        cns_password.setOnClickListener {
            ChangePasswordDialog().show(
                supportFragmentManager,
                "ChangePasswordDialog"
            )
        }

        cns_pic.setOnClickListener {
            KInterstitialAd.showInterstitial {
                dialog.show(supportFragmentManager, "SelectProfilePic")
            }
        }

        // Google sign-out is only requested: its task never completes where Play services are
        // missing, so navigation, stopping location and the offline status don't wait for it, and
        // viewModel.logout() follows them.
        iv_logout.setOnClickListener {
            KInterstitialAd.showInterstitial {
                // Taken before viewModel.logout() below, while the session still holds the user.
                val socketApi = socketApi
                googleSignInClient?.signOut()
                startActivity(
                    Intent(
                        this@ProfileActivity,
                        MainActivity::class.java
                    ).apply {
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot
                        // return to this screen after logout.
                        this.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                MobileNumberTrackerApp.getInstance().stopLocationService()
                // Tells the socket server this user went offline.
                socketApi.changeUserOnlineStatus = (
                    OnlineStatus(
                        user._id,
                        false,
                        System.currentTimeMillis()
                    )
                )
                supportFinishAfterTransition()
                viewModel.logout()
            }
        }

        iv_back.setOnClickListener {
            supportFinishAfterTransition()
        }

        cns_language.setOnClickListener {
            showLanguageSelectDialog()
        }
        cns_invite.setOnClickListener {
            share(getString(R.string.invite_user, getString(R.string.share_link)))
        }
        cns_privacy.setOnClickListener {
            browse(getString(R.string.privacy_link), true)
        }
        cns_rate.setOnClickListener {
            startActivity(Intent(this, RateAppActivity::class.java))
        }
        cns_history.setOnClickListener {
            startActivity(Intent(this, LocationHistoryActivity::class.java))
        }

    }

    private fun updateProfilePic(uri: Uri?) {
        uri?.let {
            // getBitmap is only reached when a URI was supplied, so a cancelled pick (null uri)
            // does nothing.
            var bitmap = getBitmap(it)
            if (bitmap != null) {
                // A null result at any step sends nothing.
                bitmap = resize(bitmap, 225)
                bitmap?.let { resized ->
                    resized.toBase64String()?.let { image ->
                        val updateObject = UpdateUser().apply {
                            user_id = user._id
                            this.image = image
                        }
                        // The observer is bound to this activity's lifecycle, so results that
                        // arrive after the activity is destroyed are not delivered.
                        viewModel.updateProfilePic(updateObject)
                            .observe(this, Observer {

                                // Loading is left empty, so no progress is shown while the upload
                                // runs.
                                when (it) {
                                    is KResult.Loading -> {

                                    }
                                    is KResult.Failure -> {
                                        toast(this, getString(R.string.something_went_wrong_msg))
                                    }
                                    is KResult.Success -> {
                                        // A Success only counts when the response body says
                                        // success == true. A null body or false shows the generic
                                        // error, the same toast as Failure.
                                        if (it.data?.success == true) {
                                            toast(this, it.data?.message)
                                        } else {
                                            toast(this, getString(R.string.something_went_wrong_msg))
                                        }
                                    }
                                }

                            })
                    }
                }
            }
        }

    }

    private fun showLanguageSelectDialog() {
        // Holds the index of the last tapped row. The row checked when the dialog opens comes from
        // the current locale, not from this variable.
        var selectedIndex = -1
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.select_language))
            setSingleChoiceItems(
                getLanguageTitles().toTypedArray(), getIndexOfSelectedLanguage(
                    LocaleManager.getCurrentLanguage(this@ProfileActivity)
                )
            ) { dialog, which ->
                selectedIndex = which
            }
            setPositiveButton(getString(R.string.select)) { dialog, which ->
                dialog.dismiss()
                getSelectedLanguageByIndex(selectedIndex).apply {
                    LocaleManager.setNewLocale(
                        this@ProfileActivity,
                        code
                    )
                    // The locale is saved before the event is posted. recreate() then rebuilds
                    // this activity so its strings are loaded again under the new locale.
                    EventBus.getDefault().post(Events.OnLanguageChange(this))
                    recreate()
                }
            }
            setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
        }.create().show()
    }

    internal fun updateUi() {

        // When the phone number matches a local contact with a non-blank name, that name replaces
        // the server's first name and the last name is cleared. This changes the user object
        // itself, not only the views.
        FetchLocalContactService.getContactName(user.phone, this@ProfileActivity)?.let {
            if (it.isNotBlank()) {
                user.firstname = it
                user.lastname = ""
            }
        }
        tv_name.text =
            getString(R.string.friend_name_text, user.firstname, user.lastname)
        // The plus sign is added here, so for example a stored "441234" is shown as "+441234".
        tv_phone.text = "+${user.phone}"
        tv_email.text = user.email
    }

    override fun getLayoutResources(): Int {
        // The layout whose views the synthetic properties above (tv_name, iv_profile, cns_*) refer
        // to.
        return R.layout.activity_profile
    }
}
