/*
 * Koin definition that builds GroupViewModel from four dependencies resolved positionally in the
 * scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GroupViewModelDefinition : (Scope, DefinitionParameters) -> GroupViewModel {
    /**
     * Each get() takes its type from the constructor parameter it fills, so all four types need
     * bindings.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GroupViewModel =
        GroupViewModel(scope.get(), scope.get(), scope.get(), scope.get())
}
