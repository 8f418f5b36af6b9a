/*
 * Wires the app's dependency graph for Koin by recording every definition into a single module
 * that the app starts with. The data layer uses single: the data manager, the API, email and
 * storage services, the database and the repositories. Each Koin container builds one instance of
 * each on first request and gives that same instance to every consumer. View models use viewModel,
 * so each is tied to the ViewModelStore of the activity or fragment that asks for it and survives
 * configuration changes, while adapters, the group chat activity and the registration and
 * conversation fragments use factory, so each lookup builds a fresh object. Koin resolves
 * dependencies between definitions at lookup time, so the order of lines in the block does not set
 * the order in which objects are built, and the declarations pass from the lambda through module()
 * into appModules and out through getAppModules.
 */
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
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Registers the data layer as singletons and the view models as ViewModel definitions
private val appModulesDefinition: Module.() -> Unit = {
    single(definition = DataManagerDefinition)
    single(definition = ApiServiceDefinition)
    single(definition = EmailServiceDefinition)
    single(definition = StorageServiceDefinition)
    single(definition = AppDatabaseDefinition)
    single(definition = ContactRepositoryDefinition)
    single(definition = GroupRepositoryDefinition)
    single(definition = AccountRepositoryDefinition)
    single(definition = ChatRepositoryDefinition)
    single(definition = ConversationRepositoryDefinition)
    single(definition = MapRepositoryDefinition)
    single(definition = LocationHistoryRepositoryDefinition)

    viewModel(definition = ContactListViewModelDefinition)
    viewModel(definition = GroupViewModelDefinition)
    viewModel(definition = MainViewModelDefinition)
    viewModel(definition = RegisterViewModelDefinition)
    viewModel(definition = SplashViewModelDefinition)
    viewModel(definition = ChatViewModelDefinition)
    viewModel(definition = ConversationListViewModelDefinition)
    viewModel(definition = DashboardViewModelDefinition)
    viewModel(definition = LoginViewModelDefinition)
    viewModel(definition = MapViewModelDefinition)
    viewModel(definition = ProfileViewModelDefinition)
    viewModel(definition = EmailViewModelDefinition)
    viewModel(definition = EmailVerificationViewModelDefinition)
    viewModel(definition = ForgetPasswordViewModelDefinition)
    viewModel(definition = LocationHistoryViewModelDefinition)
    viewModel(definition = PhoneViewModelDefinition)

    factory(definition = ContactAdapterDefinition)
    factory(definition = ChatAdapterDefinition)
    factory(definition = PagerAdapterDefinition)
    factory(definition = GroupChatAdapterDefinition)
    factory(definition = TimeAdapterDefinition)
    factory(definition = HistoryAdapterDefinition)

    factory(definition = GroupChatActivityDefinition)

    factory(definition = PhoneFragmentDefinition)
    factory(definition = PasswordFragmentDefinition)
    factory(definition = EmailFragmentDefinition)
    factory(definition = EmailVerificationFragmentDefinition)
    factory(definition = UserDetailFragmentDefinition)
    factory(definition = ConversationListFragmentDefinition)

    // Looked up with named(EventsTitle.ON_NEW_CONVERSATION.name): each lookup posts
    // OnNewConversation with the Conversation it passes.
    factory(named(EventsTitle.ON_NEW_CONVERSATION.name), definition = NewConversationEventDefinition)
}

/**
 * module() creates an empty Module and runs the declaration block on it once, when this top-level
 * property is first initialized, so this step only records definitions and builds none of the
 * services, view models or fragments. Objects are created later, when Koin resolves a type. A
 * request for a type with no matching definition, or for the conversation event without its named
 * qualifier, fails at that lookup rather than here, so a missing or mistyped registration shows up
 * only when the consuming screen or service first asks for it.
 */
val appModules = module (moduleDeclaration = appModulesDefinition)

/**
 * The modules MobileNumberTrackerApp hands to startKoin.
 */
fun getAppModules() = listOf(appModules)
