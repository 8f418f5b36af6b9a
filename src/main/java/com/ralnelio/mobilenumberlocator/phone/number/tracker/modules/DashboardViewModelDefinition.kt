/*
 * Koin definition that creates DashboardViewModel from a single dependency found in the scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.DashboardViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DashboardViewModelDefinition : (Scope, DefinitionParameters) -> DashboardViewModel {
    /**
     * If the parameter's type has no binding, get() throws and no view model is created.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DashboardViewModel =
        DashboardViewModel(scope.get())
}
