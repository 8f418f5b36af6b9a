/*
 * Builds ContactListViewModel for Koin from one dependency resolved in the calling scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ContactListViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ContactListViewModelDefinition : (Scope, DefinitionParameters) -> ContactListViewModel {
    /**
     * The lookup runs on every invoke call, not when the object is first loaded, so the
     * dependency's binding must exist by then.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ContactListViewModel =
        ContactListViewModel(scope.get())
}
