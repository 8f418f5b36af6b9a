package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Same pattern as the other repositories: one constructor argument resolved by type, and injection
 * parameters ignored.
 */
internal object MapRepositoryDefinition : Function2<Scope, DefinitionParameters, MapRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MapRepository =
        MapRepository(scope.get())
}
