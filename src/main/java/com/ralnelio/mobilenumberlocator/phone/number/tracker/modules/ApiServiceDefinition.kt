package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * ApiService takes no dependencies. Registered as a single, so everything resolving ApiService
 * shares this one instance.
 */
internal object ApiServiceDefinition : Function2<Scope, DefinitionParameters, ApiService> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ApiService = ApiService()
}
