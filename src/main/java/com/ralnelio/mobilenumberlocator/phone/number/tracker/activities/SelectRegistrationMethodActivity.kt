/*
 * Lets the user either open manual registration or sign in with a Google account, which is turned
 * into a Firebase credential and then looked up on the app's backend by e-mail. The Gmail button
 * launches the Google sign-in intent, onActivityResult pulls the account out of the returned
 * intent, and onLoggedIn signs into Firebase and observes the view model's lookup. A found user is
 * marked logged in, the socket and service are started, permissions are requested and the
 * dashboard opens; an "Invalid email" reply instead sends the account on to registration.
 * onActivityReady must run first, because it builds googleSignInClient and mAuth, which both later
 * steps reach through nullable calls.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askContactPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askFineLocationPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.RegisterViewModel
import com.syvidor.k4retrofit.k4retro.imp.KResult
import org.jetbrains.anko.toast
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SelectRegistrationMethodActivity : BaseActivity() {

    /**
     * Resolved through Koin on first access, so the view model is only created once the e-mail
     * lookup runs.
     */
    val viewModel: RegisterViewModel by lazy { getViewModel(clazz = RegisterViewModel::class) }

    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Ties the sign-in result back to this screen in onActivityResult; results with any other
     * request code only reach super.
     */
    private val RC_SIGN_IN: Int = 1
    /**
     * Assigned in onActivityReady; while it is still null, the ?. chain in onLoggedIn does nothing
     * and shows no message.
     */
    var mAuth: FirebaseAuth? = null

    override fun onActivityReady(savedInstanceState: Bundle?) {
        findViewById<Button>(R.id.btn_create_account).setOnClickListener {
            val options = ActivityOptions.makeSceneTransitionAnimation(this)
            startActivity(Intent(this, UserRegistrationActivity::class.java), options.toBundle())
        }
        mAuth = FirebaseAuth.getInstance()

        // An ID token has to be requested here because onLoggedIn builds the Firebase credential
        // from account.idToken.
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        findViewById<Button>(R.id.btn_sign_in_gmail).setOnClickListener {
            // If the client has not been built, this is null and the click does nothing.
            val signInIntent: Intent? = googleSignInClient?.signInIntent
            if (signInIntent != null) {
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }


        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            try {
                val task: Task<GoogleSignInAccount> =
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when sign-in failed or was cancelled, so that case
                // ends in the catch block below.
                val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
                onLoggedIn(account)
            } catch (e: Exception) {
                Log.i("GoogleSignExe", e.message!!)
                // Every exception, including ApiException, ends with the same generic message and
                // no retry.
                toast(R.string.something_went_wrong_msg)
                e.printStackTrace()
            }
        }


    }

    /**
     * A null account skips the whole chain and falls through to the toast at the end.
     */
    private fun onLoggedIn(googleSignInAccount: GoogleSignInAccount?) {
        googleSignInAccount?.let {
            val idToken = googleSignInAccount.idToken
            // Only the Google ID token is used; the access-token argument is left null.
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            mAuth?.signInWithCredential(credential)
                ?.addOnCompleteListener(this, OnCompleteListener<AuthResult?> { task ->
                    if (task.isSuccessful) {
                        // Look up the signed-in user's account by e-mail

                        viewModel.userFindByEmail(mAuth?.currentUser?.email)
                            .observe(this, Observer { results ->
                                when (results) {
                                    is KResult.Loading -> {
                                        // Shows the progress bar and sign-in button in opposite
                                        // states: while loading, the button is INVISIBLE and the
                                        // bar VISIBLE; once loading ends, the button is VISIBLE
                                        // and the bar GONE.
                                        findViewById<ProgressBar>(R.id.pb_loading).run {
                                            visibility = if (results.isLoading) {
                                                this@SelectRegistrationMethodActivity.findViewById<Button>(R.id.btn_sign_in_gmail).visibility =
                                                    View.INVISIBLE
                                                View.VISIBLE
                                            } else {
                                                this@SelectRegistrationMethodActivity.findViewById<Button>(R.id.btn_sign_in_gmail).visibility =
                                                    View.VISIBLE
                                                View.GONE
                                            }
                                        }
                                    }
                                    is KResult.Failure -> {
                                        toast(R.string.something_went_wrong_msg)
                                    }
                                    is KResult.Success -> {
                                        // Both the success flag and a non-null user are needed;
                                        // success with a null user does nothing at all.
                                        if (results.data?.success == true) {
                                            results.data?.user?.let { user ->
                                                viewModel.setUserLoggedIn(user)

                                                // The socket is connected and the service started
                                                // before the permission prompts, so both happen
                                                // whatever the prompts' outcome.
                                                SocketApi(getKoin().get<StorageService>()).connectSocket()
                                                MobileNumberTrackerApp.instance.startService()

                                                // The dashboard is only opened from inside both
                                                // callbacks, and the nesting asks for contacts
                                                // first, then fine location.
                                                askContactPermission {
                                                    askFineLocationPermission {
                                                        startActivity(
                                                            Intent(
                                                                this,
                                                                MainDashboardActivity::class.java
                                                            )
                                                        )
                                                        // Removes this screen from the back stack, so Back
                                                        // from the dashboard does not return to sign-in.
                                                        finish()
                                                    }
                                                }



                                            }
                                        } else if (results.data?.message == "Invalid email") {
                                            // Only this exact, case-sensitive backend message
                                            // leads to registration; any other unsuccessful reply
                                            // goes to the generic toast below.
                                            val options =
                                                ActivityOptions.makeSceneTransitionAnimation(this)
                                            val intent = Intent(this, UserRegistrationActivity::class.java)
                                            intent.putExtra(
                                                Constants.Extra.SIGN_IN_WITH_GMAIL,
                                                ""
                                            )
                                            // The whole Google account is passed on as an extra,
                                            // together with the Gmail sign-in flag above.
                                            intent.putExtra(Constants.Extra.GOOGLE_ACCOUNT_DATA, googleSignInAccount)
                                            startActivity(intent, options.toBundle())

                                        } else {
                                            toast(R.string.something_went_wrong_msg)

                                        }


                                    }
                                }
                            })

                    } else {
                        // If sign in fails, display a message to the user.
                        toast(R.string.something_went_wrong_msg)


                    }
                })
        }
            ?: toast(R.string.something_went_wrong_msg)
    }

    /**
     * Layout resource handed to BaseActivity for this screen.
     */
    override fun getLayoutResources() = R.layout.activity_select_registtration_method

}
