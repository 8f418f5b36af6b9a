/*
 * Runs a step-by-step registration wizard in a ViewPager and then signs the new user in. Pages
 * come from Koin: phone comes first and user details last, with password, email and verification
 * pages in between only when the activity is not opened for Google sign-in. Step fragments call
 * onNextChanged to enable or disable the next button. Page changes swap next for finish on the
 * last page. Finish hands userRegister to the view model, whose isRegistering and responseResult
 * LiveData drive the loading animation and, on success, login, socket connection, services,
 * permission prompts and the dashboard.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askContactPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.askFineLocationPermission
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.setStatusBarColor
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toast
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.password.PasswordFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.profile.UserDetailFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Constants
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.RegisterViewModel
import kotlinx.android.synthetic.main.activity_user_registeration.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class UserRegistrationActivity :BaseActivity(), OnNextChangeListener {
    private lateinit var adapter: PagerAdapter
    val viewModel: RegisterViewModel by viewModel()
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Built lazily on first use in onActivityReady; it asks Google for an ID token for the web
     * client id resource plus the account email.
     */
    val gso: GoogleSignInOptions by lazy {
        GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN
        )
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        setStatusBarColor(this@UserRegistrationActivity, R.color.white)
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        if(intent.hasExtra(Constants.Extra.SIGN_IN_WITH_GMAIL)) {
            // Pre-fills the email from the passed Google account; a missing account or null email
            // leaves userRegister.email unchanged.
            intent.getParcelableExtra<GoogleSignInAccount>(Constants.Extra.GOOGLE_ACCOUNT_DATA)?.apply {
                email?.let {
                    userRegister.email = it
                }
            }
        }

        // The pager adapter is resolved with supportFragmentManager as its Koin parameter, so it
        // must be created before any page is added.
        adapter = getKoin().get {
            parametersOf(supportFragmentManager)
        }
        // This activity is passed as the Koin parameter to each step fragment except the last; the
        // activity implements OnNextChangeListener.
        adapter.addFragment(getKoin().get<PhoneFragment>{ parametersOf(this) })
        // Password, email and verification steps are skipped when signing in with Google
        if(!intent.hasExtra(Constants.Extra.SIGN_IN_WITH_GMAIL)) {
            adapter.addFragment(getKoin().get<PasswordFragment> { parametersOf(this) })
            adapter.addFragment(getKoin().get<EmailFragment> { parametersOf(this) })
            adapter.addFragment(getKoin().get<EmailVerificationFragment> { parametersOf(this) })
        }
        // This gives five pages for normal registration and two for Google sign-in, and the page
        // count drives the finish-button logic below.
        adapter.addFragment(getKoin().get<UserDetailFragment>())

        // A limit of 5 keeps every page, at most five, retained off screen, so views and entered
        // data survive swiping between steps.
        viewpager.offscreenPageLimit = 5
        viewpager.adapter = adapter

        // Next starts disabled; a fragment must call onNextChanged(true) before the user can
        // advance.
        onNextChanged(false)

        btn_next.setOnClickListener { next() }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            // Only returning to page 0 re-checks the phone value; other pages keep whatever
            // enabled state was last set.
            override fun onPageSelected(position: Int) {
                val index = viewpager.currentItem
                if(position == 0) {
                    if(userRegister.phone.isNotBlank()) {
                        onNextChanged(true)
                    } else {
                        onNextChanged(false)

                    }
                }
                // With Google sign-in the count is 2, so index 1 already shows finish instead of
                // next.
                if(index == (adapter.count - 1)){
                    btn_next.visibility = View.GONE
                    btn_finish.visibility = View.VISIBLE
                } else {
                    btn_next.visibility = View.VISIBLE
                    btn_finish.visibility = View.GONE
                }
            }
        })

        btn_finish.setOnClickListener {
            // Both names must be non-empty; assigning registerUser is this activity's only
            // hand-off of the collected data to the view model.
            if(userRegister.firstname.isNotEmpty() && userRegister.lastname.isNotEmpty()) {
                viewModel.registerUser = userRegister
            } else{
                toast(this@UserRegistrationActivity, getString(R.string.first_last_name_required_msg))
            }
        }

        viewModel.isRegistering.observe(this, Observer {
            // While registering, finish is hidden and the animation plays, so finish cannot be
            // tapped again until isRegistering turns false.
            if(it) {
                btn_finish.visibility = View.GONE
                anim_loading.visibility = View.VISIBLE
                anim_loading.playAnimation()
            }
            else {
                btn_finish.visibility = View.VISIBLE
                anim_loading.visibility = View.GONE
                anim_loading.cancelAnimation()
            }
        })

        viewModel.responseResult.observe(this@UserRegistrationActivity, Observer {
            // ERROR shows the body as a toast and FAILED only logs it. Every other type is treated
            // as success, and the cast throws if obj is not a User.
            when(it.responseType) {
                ResponseType.ERROR -> {
                    toast(this@UserRegistrationActivity, it.body.toString())
                }
                ResponseType.FAILED -> {
                    log(this@UserRegistrationActivity, it.body.toString())
                }
                else -> {
                    val user = it.obj as User
                    viewModel.setUserLoggedIn(user)
                    SocketApi(getKoin().get<StorageService>()).connectSocket()
                    MobileNumberTrackerApp.instance.startService()
                    MobileNumberTrackerApp.instance.startLocationService()
                    // The dashboard opens and this activity finishes only inside the nested
                    // callbacks, after the contact prompt and then the location prompt.
                    this@UserRegistrationActivity.askContactPermission { this@UserRegistrationActivity.askFineLocationPermission {
                        startActivity(
                            Intent(
                                this@UserRegistrationActivity,
                                MainDashboardActivity::class.java
                            )
                        )
                        finish()
                    }}
                }
            }
        })

    }

    override fun getLayoutResources(): Int = R.layout.activity_user_registeration

    /**
     * Keeps the enabled state and the background drawable in step, so a disabled button also looks
     * disabled.
     */
    override fun onNextChanged(isEnable: Boolean) {
        btn_next.isEnabled = isEnable
        if(!isEnable)
            btn_next.setBackgroundResource(R.drawable.disable_rounded_button_bg)
        else
            btn_next.setBackgroundResource(R.drawable.rounded_button_bg)

    }

    /**
     * True when a page exists before the current one, i.e. the current index is at least 1.
     */
    fun isPrev() = getItem(-1) >= 0
    fun prev() {
        val item = getItem(-1)
        if (item >= 0) {
            // Going back re-enables next, because the earlier page was already completed once.
            btn_next.isEnabled = true
            viewpager.setCurrentItem(item, true)
        }
    }

    private fun next() {
        // Guards the upper end: on the last index, count - 1, getItem(+1) equals count and nothing
        // moves.
        if (getItem(+1) < adapter.count)
            viewpager.setCurrentItem(getItem(+1), true)
    }

    /**
     * Returns an index relative to the current page without clamping; callers check the bounds.
     */
    fun getItem(i: Int) = viewpager.currentItem + i

    /**
     * Back steps through the wizard first. Only on page 0 does it sign out of Google and close, so
     * a Google account is not left signed in.
     */
    override fun onBackPressed() {
        if(isPrev())
            prev()
        else {
            googleSignInClient?.signOut()
            finish()

        }
    }
}
