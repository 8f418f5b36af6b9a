/*
 * Provides a StorageService built with its no-argument constructor, drawing nothing from the scope
 * or the definition parameters.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StorageServiceDefinition : (Scope, DefinitionParameters) -> StorageService {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): StorageService {
        return StorageService()
    }
}
