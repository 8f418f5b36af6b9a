/*
 * Supplies the AppDatabase to Koin by delegating to AppDatabase's own invoke operator. It draws no
 * dependencies from the scope and reads no parameters.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppDatabaseDefinition : (Scope, DefinitionParameters) -> AppDatabase {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): AppDatabase {
        return AppDatabase.invoke()
    }
}
