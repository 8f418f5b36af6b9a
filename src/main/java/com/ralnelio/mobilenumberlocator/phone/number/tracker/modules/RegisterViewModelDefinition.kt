package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.RegisterViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Constructor argument resolved by type. Any parameters passed at injection are ignored.
 */
internal object RegisterViewModelDefinition : Function2<Scope, DefinitionParameters, RegisterViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegisterViewModel =
        RegisterViewModel(scope.get())
}
