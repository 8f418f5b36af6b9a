/*
 * Creates a ContactRepository for Koin, taking its only dependency, the DataManager, from the
 * scope the definition runs in.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ContactRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ContactRepositoryDefinition : (Scope, DefinitionParameters) -> ContactRepository {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): ContactRepository {
        // Caller-supplied parameters are ignored, so only the scope feeds the constructor.
        return ContactRepository(
            scope.get<DataManager>()
        )
    }
}
