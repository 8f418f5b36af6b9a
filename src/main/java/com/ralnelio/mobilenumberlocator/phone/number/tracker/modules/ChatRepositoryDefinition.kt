/*
 * Constructs a ChatRepository from two dependencies resolved from the calling scope: the
 * DataManager and an AccountRepository. AccountRepositoryDefinition builds that AccountRepository
 * from a DataManager of its own.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.AccountRepository
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ChatRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChatRepositoryDefinition : (Scope, DefinitionParameters) -> ChatRepository {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): ChatRepository {
        // The argument order must match ChatRepository's constructor, with the DataManager first
        // and then the AccountRepository.
        return ChatRepository(
            scope.get<DataManager>(),
            scope.get<AccountRepository>()
        )
    }
}
