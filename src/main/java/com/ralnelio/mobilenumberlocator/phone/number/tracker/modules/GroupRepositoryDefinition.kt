package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.GroupRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * GroupRepository takes DataManager from the scope, so DataManager must be resolvable whenever
 * this definition is resolved.
 */
internal object GroupRepositoryDefinition : (Scope, DefinitionParameters) -> GroupRepository {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): GroupRepository {
        return GroupRepository(
            scope.get<DataManager>()

        )

    }

}
