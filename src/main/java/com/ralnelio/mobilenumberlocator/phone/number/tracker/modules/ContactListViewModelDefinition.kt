package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The view model is rebuilt per ViewModel owner, but its injected dependency comes from a single
 * and is shared.
 */
internal object ContactListViewModelDefinition : Function2<Scope, DefinitionParameters, ContactListViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ContactListViewModel =
        ContactListViewModel(scope.get())
}
