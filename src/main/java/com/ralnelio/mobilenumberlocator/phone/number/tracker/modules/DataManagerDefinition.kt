package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Registered as a single, so one DataManager is shared app-wide. Every scope.get() resolves by
 * parameter type, and each type must be registered at resolution.
 */
internal object DataManagerDefinition : Function2<Scope, DefinitionParameters, DataManager> {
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
