/*
 * Builds MapRepository for Koin from one dependency looked up in the calling scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.MapRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MapRepositoryDefinition : (Scope, DefinitionParameters) -> MapRepository {
    /**
     * The lookup throws if no binding exists for the constructor parameter's type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MapRepository =
        MapRepository(scope.get())
}
