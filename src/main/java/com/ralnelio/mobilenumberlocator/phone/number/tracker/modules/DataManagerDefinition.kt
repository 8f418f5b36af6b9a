/*
 * Assembles DataManager for Koin from four services, each fetched from the same scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DataManagerDefinition : (Scope, DefinitionParameters) -> DataManager {
    /**
     * Named arguments tie each lookup to its parameter, so every service is resolved by that
     * parameter's type whatever order the arguments are listed in.
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): DataManager = DataManager(
        apiService = scope.get(),
        emailService = scope.get(),
        storageService = scope.get(),
        databaseService = scope.get(),
    )
}
