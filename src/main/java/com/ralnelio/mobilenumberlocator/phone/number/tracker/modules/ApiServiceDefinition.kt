/*
 * Builds an ApiService for Koin with no constructor arguments, so resolving it needs no other
 * binding in the scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Calling invoke always returns a new ApiService; whether Koin then reuses it depends on how the
 * module registers this object.
 */
internal object ApiServiceDefinition : (Scope, DefinitionParameters) -> ApiService {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ApiService = ApiService()
}
