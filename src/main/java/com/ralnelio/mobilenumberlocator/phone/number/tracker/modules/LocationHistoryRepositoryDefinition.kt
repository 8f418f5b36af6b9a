/*
 * Builds LocationHistoryRepository for Koin by fetching the registered AppDatabase and handing the
 * repository one of its DAOs.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.LocationHistoryRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LocationHistoryRepositoryDefinition : (Scope, DefinitionParameters) -> LocationHistoryRepository {
    /**
     * The explicit AppDatabase type argument is needed because get() here has no parameter type to
     * infer from; only the trackerWithPointsDao() result reaches the repository.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LocationHistoryRepository =
        LocationHistoryRepository(scope.get<AppDatabase>().trackerWithPointsDao())
}
