package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

// Registers the data layer as singletons and the view models as ViewModel definitions
private val appModulesDefinition: Module.() -> Unit = {
    single(definition = DataManagerDefinition)
    single(definition = ApiServiceDefinition)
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
}

/**
 * Order inside the module does not matter: each definition is built lazily on first request, so a
 * dependency may be declared after its user. This must be loaded at startup before anything is
 * injected.
 */
val appModules = module (moduleDeclaration = appModulesDefinition)
