/*
 * Builds SplashViewModel for Koin with no constructor arguments and no scope lookups.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.SplashViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SplashViewModelDefinition : (Scope, DefinitionParameters) -> SplashViewModel {
    /**
     * Each call constructs a new instance; reuse depends only on how the module registers this
     * definition.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SplashViewModel =
        SplashViewModel()
}
