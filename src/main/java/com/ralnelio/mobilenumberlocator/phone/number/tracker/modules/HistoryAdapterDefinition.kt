/*
 * Creates a HistoryAdapter backed by the StorageService resolved from the calling scope, such as
 * the one StorageServiceDefinition builds with no dependencies of its own.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.HistoryAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HistoryAdapterDefinition : (Scope, DefinitionParameters) -> HistoryAdapter {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): HistoryAdapter {
        // Definition parameters are not used here.
        return HistoryAdapter(
            scope.get<StorageService>()
        )
    }
}
