/*
 * Koin definition that creates RegisterViewModel from a single dependency resolved in the scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.RegisterViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RegisterViewModelDefinition : (Scope, DefinitionParameters) -> RegisterViewModel {
    /**
     * Resolution happens on each invoke, so the dependency's binding must be registered before
     * this view model is requested.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegisterViewModel =
        RegisterViewModel(scope.get())
}
