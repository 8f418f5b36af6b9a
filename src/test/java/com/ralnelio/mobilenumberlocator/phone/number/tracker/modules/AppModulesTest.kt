/*
 * Checks that the Koin modules the application registers can build every repository and view model
 * the screens inject. A user is logged in first, because some view models read the user when they
 * are built. Each type is fetched from the application's own Koin instance and must not be null.
 * The MapRepository single must also be the very object the application holds.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ContactRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ConversationRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.GroupRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.LocationHistoryRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ChatViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ConversationListViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ForgetPasswordViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LocationHistoryViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LoginViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MainViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.RegisterViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.SplashViewModel
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.robolectric.RobolectricTestRunner

/**
 * J0: the Application started from the manifest registers, through getAppModules(), everything
 * the screens inject.
 */
@RunWith(RobolectricTestRunner::class)
class AppModulesTest {

    /**
     * Resets shared support state after the test so that the logged-in user does not remain for
     * later tests.
     */
    @After
    fun tearDown() {
        AppTestSupport.reset()
    }

    @Test
    fun resolvesEveryInjectedViewModelAndRepository() {
        // The map and group screens open only after login, and their view models read the user.
        AppTestSupport.logIn(User(_id = 1, firstname = "Ann", lastname = "Lee"))
        // Koin is taken from the application instance that Robolectric created from the manifest,
        // so the modules checked are the ones the app itself starts.
        val koin = MobileNumberTrackerApp.instance.getKoin()

        // koin.get throws when a definition is missing or its construction fails, so any such type
        // fails the test before assertNotNull checks the value.
        listOf<Any>(
            koin.get<AccountRepository>(), koin.get<ChatRepository>(), koin.get<ContactRepository>(),
            koin.get<ConversationRepository>(), koin.get<GroupRepository>(),
            koin.get<LocationHistoryRepository>(),
            koin.get<SplashViewModel>(), koin.get<MainViewModel>(), koin.get<LoginViewModel>(),
            koin.get<RegisterViewModel>(), koin.get<PhoneViewModel>(), koin.get<EmailViewModel>(),
            koin.get<EmailVerificationViewModel>(), koin.get<ForgetPasswordViewModel>(),
            koin.get<ProfileViewModel>(), koin.get<ContactListViewModel>(), koin.get<ChatViewModel>(),
            koin.get<ConversationListViewModel>(), koin.get<MapViewModel>(), koin.get<GroupViewModel>(),
            koin.get<LocationHistoryViewModel>()
        ).forEach { assertNotNull(it) }
        // The application's own map repository is the Koin single the screens get.
        assertSame(MobileNumberTrackerApp.instance.mapRepository, koin.get<MapRepository>())
    }
}
