package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The four arguments are resolved positionally by type. Parameters that share a type receive the
 * same singleton instance.
 */
internal object GroupViewModelDefinition : Function2<Scope, DefinitionParameters, GroupViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GroupViewModel =
        GroupViewModel(scope.get(), scope.get(), scope.get(), scope.get())
}
