/*
 * Runs the login screen, which signs users in either with an email and password or with a Google
 * account passed on to Firebase. Email and password go through LoginViewModel.authUser. The Google
 * result returns through onActivityResult to onLoggedIn, and the Firebase account's email is
 * looked up with userFindByEmail. Both paths store the response in responsedata and then call
 * displayPermissionDialog, which asks for location first and then contacts. When both are already
 * granted, the login is finished at once; otherwise the dialog callbacks onTurnGpsOn and onAllow
 * finish it later. onResume skips the form for a saved login once both permissions are held.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askContactPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askFineLocationPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.isValidEmail
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.loadAnimation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.onChange
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setStatusBarColor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.dialogs.ContactPermissionDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.dialogs.PermissionDialog
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.CONTACT_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.LOCATION_PERMISSION
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Permissions
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LoginViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MainViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.toast
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements both dialog listener interfaces so the permission dialogs shown from
 * displayPermissionDialog can call back into this screen.
 */
class MainActivity : BaseActivity(), PermissionDialog.PermissionDialogListener, ContactPermissionDialog.ContactPermissionDialogListener {

    /**
     * Taken from Koin in onActivityReady, before any listener set up there can run.
     */
    private lateinit var storageService: StorageService
    private val mainViewModel: MainViewModel by viewModel()
    private val viewModel: LoginViewModel by viewModel()

    /**
     * Request code shared by the Google sign-in launch and the check in onActivityResult.
     */
    private val RC_SIGN_IN = 1
    private var mAuth : FirebaseAuth? = null
    /**
     * Nullable and reached only through safe calls, so if it stays null the Google button does
     * nothing and the sign-out step is skipped.
     */
    private var googleSignInClient : GoogleSignInClient? = null

    override fun getLayoutResources() = R.layout.activity_home

    override fun onActivityReady(savedInstanceState: Bundle?) {

        storageService = getKoin().get()
        setStatusBarColor(R.color.colorPrimary)

        mAuth = FirebaseAuth.getInstance()

        // Asking for the ID token is what gives the returned account the idToken that onLoggedIn
        // turns into a Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        btn_forget.setOnClickListener {
            startActivity(Intent(this@MainActivity, ForgotPasswordActivity::class.java))
        }

        // The button is shown and animated only when it goes from hidden to valid, so more typing
        // in an already valid email does not restart the animation. INVISIBLE rather than GONE
        // keeps its layout space.
        et_email.onChange { editable ->
            if (editable != null) {
                if (editable.trim().isValidEmail()) {
                    if (btn_enter.visibility != View.VISIBLE) {
                        btn_enter.visibility = View.VISIBLE
                        btn_enter.startAnimation(loadAnimation(R.anim.zoom_in_out))
                    }
                } else {
                    btn_enter.visibility = View.INVISIBLE
                }
            }
        }
        btn_enter.setOnClickListener {
            val password = et_password.text.toString().trim()
            // Only emptiness is checked, after trimming, so a password of only spaces is rejected
            // here.
            if (password.isEmpty()) {
                toast(getString(R.string.password_is_required))
            } else {
                val user = User()
                user.email = et_email.text.toString().trim()
                user.password = password
                authUser(user)
            }
        }

        btn_reg_user.setOnClickListener {
            val options = ActivityOptions.makeSceneTransitionAnimation(this)
            startActivity(Intent(this, SelectRegistrationMethodActivity::class.java), options.toBundle())
        }

        sign_in_button.setOnClickListener {
            val signInIntent = googleSignInClient?.signInIntent
            if (signInIntent != null) {
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        }
    }
    /**
     * Each LiveData emission is handled on its own: Loading swaps the progress bar and the button,
     * Success needs both non-null data and data.success before continuing, and any other Success
     * is reported as bad credentials.
     */
    private fun authUser(user: User) {
        viewModel.authUser(user).observe(this, Observer { response ->
            when (response) {
                is KResult.Loading -> {
                    pbLoadingLogin.isVisible = response.isLoading
                    btn_enter.isGone = response.isLoading
                }
                is KResult.Success -> {
                    val data = response.data
                    if (data != null && data.success) {
                        // Stored before the permission check so that onAllow can finish the same
                        // login if a dialog has to be shown first.
                        responsedata = data
                        // When a permission is missing, setup and navigation are deferred to the
                        // dialog callbacks.
                        if (displayPermissionDialog()) {
                            setDataAndNavigate(data)
                            navigateMainDashBoard()
                        }
                    } else {
                        toast(getString(R.string.invalid_email_password_msg))
                    }
                }
                is KResult.Failure -> toast(getString(R.string.something_went_wrong_msg))
            }
        })
    }

    /**
     * The one-second delay runs in GlobalScope before the dashboard starts, and finish() removes
     * this screen so Back does not return to it.
     */
    fun navigateMainDashBoard(){
        GlobalScope.launch {
            delay(1000)
            startActivity(Intent(this@MainActivity, MainDashboardActivity::class.java))
            finish()
        }
    }

    /**
     * Returns true only when both permission groups are granted and shows at most one dialog per
     * call. For example, with location granted and contacts denied it shows the contact dialog and
     * returns false. With location denied it shows the location dialog whatever the contact state
     * is.
     */
    fun displayPermissionDialog():Boolean{
        if(checkPermission(LOCATION_PERMISSION)){
            return if(checkPermission(CONTACT_PERMISSION)){
                true
            }else{
                showContactPermissionDialog()
                false
            }
        }else{
            showLocationPermissionDialog()
            return false
        }
    }

    /**
     * Marks the user logged in, connects the socket, starts the app service and then reports the
     * user online with the current time. If data.user is null the online status is not set, but
     * the other steps still run.
     */
    fun setDataAndNavigate(data: ResponseObject) {
        viewModel.setUserLoggedIn(data.user)
        // SocketApi(...) hands back the one shared instance.
        val soc = SocketApi(getKoin().get<StorageService>())
        soc.connectSocket()
        MobileNumberTrackerApp.getInstance().startService()
        data.user?.let { userItem ->
            soc.changeUserOnlineStatus = (
                OnlineStatus(
                    userItem._id,
                    true,
                    System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Delegates to Permissions.hasSelfPermission for every permission in the group given.
     */
    fun checkPermission(permissions:Array<String>):Boolean{
       return Permissions.hasSelfPermission(this, permissions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are handled only by the superclass.
        if(requestCode == RC_SIGN_IN) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // Throws ApiException when sign-in failed or was cancelled.
                val account = task.getResult(ApiException::class.java)
                onLoggedIn(account)
            } catch (e: ApiException) {
                e.printStackTrace()
                toast(R.string.something_went_wrong_msg)
            }
        }
    }

    /**
     * A null account, or a null mAuth, skips the early return and ends at the error toast at the
     * bottom.
     */
    private fun onLoggedIn(account: GoogleSignInAccount?) {
        if(account != null) {
            val authCredential = GoogleAuthProvider.getCredential(account.idToken, null)
            val signInTask = mAuth?.signInWithCredential(authCredential)?.addOnCompleteListener(this) {
                if(it.isSuccessful) {
                    val currentUser = mAuth?.currentUser
                    // A missing Firebase user gives a null email, which is still passed on to
                    // userFindByEmail.
                    val email: String? = if(mAuth != null && currentUser != null) currentUser.email else null
                    viewModel.userFindByEmail(email).observe(this, Observer { response ->
                        when (response) {
                            is KResult.Loading -> {
                                pb_loading.isVisible = response.isLoading
                                sign_in_button.isGone = response.isLoading
                            }
                            is KResult.Success -> {
                                val data = response.data
                                if (data != null && data.success) {
                                    data.user?.let { user ->
                                        responsedata = data
                                        // Unlike setDataAndNavigate, this path connects the socket
                                        // and starts the service but sets no online status.
                                        if (displayPermissionDialog()) {
                                            viewModel.setUserLoggedIn(user)
                                            val soc = SocketApi(this.getKoin().get<StorageService>())
                                            soc.connectSocket()
                                            MobileNumberTrackerApp.getInstance().startService()
                                            navigateMainDashBoard()
                                        }

                                    }
                                } else {
                                    // A Google account with no matching backend user is signed out
                                    // of the Google client before the message is shown.
                                    googleSignInClient?.signOut()
                                    toast("Account is not registered")
                                }
                            }
                            is KResult.Failure -> toast(getString(R.string.something_went_wrong_msg))
                        }
                    })
                } else {
                    toast(R.string.something_went_wrong_msg)
                }
            }
            // Sign-in started; otherwise fall through to the error toast
            if (signInTask != null) {
                return
            }
        }
        toast(R.string.something_went_wrong_msg)
    }

    override fun onResume() {
        super.onResume()
        // Because of &&, permissions are checked, and dialogs possibly shown, only when a login is
        // already saved.
        if (mainViewModel.isLoggedIn() && displayPermissionDialog()) {
            navigateMainDashBoard()
        }
    }
    private fun showLocationPermissionDialog(){
        PermissionDialog.newInstance().show(supportFragmentManager, "LocationPermissionDialog")
    }
    private fun showContactPermissionDialog(){
        ContactPermissionDialog.newInstance().show(supportFragmentManager, "ContactPermissionDialog")

    }

    /**
     * Called from PermissionDialog. Once fine location is granted it moves on to the contact
     * dialog; a denial leaves the user on this screen.
     */
    override fun onTurnGpsOn() {
        askFineLocationPermission {
            if(it){
                showContactPermissionDialog()
            }
        }
    }

    /**
     * Both login paths set it just before displayPermissionDialog, which is what can lead to
     * onAllow. The saved-login path in onResume leaves it unset.
     */
    lateinit var responsedata: ResponseObject
    /**
     * Called from ContactPermissionDialog. Granting contacts finishes any pending login and
     * navigates, while a denial closes this activity.
     */
    override fun onAllow() {
        askContactPermission {
            if(it){
                if (::responsedata.isInitialized) setDataAndNavigate(responsedata)
                navigateMainDashBoard()
            }else{
                finish()
            }
        }
    }
}
