package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupChatActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ChatAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ContactAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.HistoryAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter.GroupChatAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.mail.EmailService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ContactRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ConversationRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.GroupRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.LocationHistoryRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.ConversationListFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.password.PasswordFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.profile.UserDetailFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationFragment
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ChatViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ConversationListViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.DashboardViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ForgetPasswordViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LocationHistoryViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LoginViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MainViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.RegisterViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.SplashViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModules = module {

        // androidContext() only resolves when the Koin start-up call has supplied an Android
        // context. Without it, the first resolution of this definition fails.
        single { DataManager(androidContext()) }
        single {
            // Each get() is resolved by the parameter's type when the instance is first created,
            // not when this module is declared. That makes the order of definitions in this block
            // irrelevant.
            ApiService(get())
        }
        single { EmailService() }
        single { StorageService() }
        // Wrapping the call in single means Koin runs AppDatabase.getInstance once and hands every
        // consumer that same object.
        single { AppDatabase.getInstance(androidContext()) }
        // These repositories are singletons. Any state they keep is shared by every view model
        // that injects them.
        single { ContactRepository(get(), get(), get()) }
        single { GroupRepository(get(), get(), get()) }
        single { AccountRepository(get(), get()) }
        single { ChatRepository(get(), get()) }
        single { ConversationRepository(get(), get(), get()) }
        single { MapRepository(get()) }
        single { LocationHistoryRepository(get()) }

        // A viewModel definition is tied to the requesting ViewModelStoreOwner. It survives
        // configuration changes and is cleared with that owner, rather than living for the whole
        // app.
        viewModel { ContactListViewModel(get()) }
        viewModel { GroupViewModel(get(), get()) }
        viewModel { MainViewModel(get(), get()) }
        viewModel { RegisterViewModel(get()) }
        viewModel { SplashViewModel(get()) }
        viewModel { ChatViewModel(get(), get(), get()) }
        viewModel { ConversationListViewModel(get(), get()) }
        viewModel { DashboardViewModel(get(), get(), get(), get()) }
        viewModel { LoginViewModel(get(), get(), get()) }
        viewModel { MapViewModel(get(), get()) }
        viewModel { ProfileViewModel(get(), get()) }
        viewModel { EmailViewModel(get(), get()) }
        viewModel { EmailVerificationViewModel(get(), get(), get()) }
        viewModel { ForgetPasswordViewModel(get(), get()) }
        viewModel { LocationHistoryViewModel(get()) }
        viewModel { PhoneViewModel(get(),get(),get()) }

        // Adapters are factories, so every injection builds a fresh instance. Two screens never
        // share one adapter's item list.
        factory { ContactAdapter() }
        factory { ChatAdapter() }
        factory { PagerAdapter() }
        factory { GroupChatAdapter() }
        factory { TimeAdapter() }
        factory { HistoryAdapter() }

        factory { GroupChatActivity() }

        // Each injection of these fragments gives a new instance, so holding a reference does not
        // pin a single shared fragment.
        factory { PhoneFragment() }
        factory { PasswordFragment() }
        factory { EmailFragment() }
        factory { EmailVerificationFragment() }
        factory { UserDetailFragment() }
        factory { ConversationListFragment() }

        // The qualifier is the enum constant's name, so a lookup must pass the same
        // named(EventsTitle.ON_NEW_CONVERSATION.name) to reach this definition. The lambda body is
        // empty, so the value it holds is Unit.
        single(named(EventsTitle.ON_NEW_CONVERSATION.name)) { }
}
