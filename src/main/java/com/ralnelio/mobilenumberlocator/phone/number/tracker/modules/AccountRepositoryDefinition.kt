/*
 * Builds an AccountRepository for Koin by resolving its DataManager from the same scope the
 * definition is invoked in.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountRepositoryDefinition : (Scope, DefinitionParameters) -> AccountRepository {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): AccountRepository {
        // The parameters are ignored, and resolution fails if no DataManager is registered.
        return AccountRepository(
            scope.get<DataManager>()
        )
    }
}
