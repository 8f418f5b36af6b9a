/*
 * Builds a GroupRepository whose only dependency, the DataManager, is resolved from the scope the
 * definition is invoked with.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.GroupRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GroupRepositoryDefinition : (Scope, DefinitionParameters) -> GroupRepository {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): GroupRepository {
        // The parameters are ignored, and a missing DataManager definition makes this fail.
        return GroupRepository(
            scope.get<DataManager>()
        )
    }
}
