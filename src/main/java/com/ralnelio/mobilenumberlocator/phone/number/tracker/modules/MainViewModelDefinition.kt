/*
 * Koin definition that creates MainViewModel with its DataManager resolved from the scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MainViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainViewModelDefinition : (Scope, DefinitionParameters) -> MainViewModel {
    /**
     * The named argument binds the lookup to the dataManager parameter, whose declared type
     * selects the binding.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainViewModel =
        MainViewModel(
            dataManager = scope.get()
        )
}
