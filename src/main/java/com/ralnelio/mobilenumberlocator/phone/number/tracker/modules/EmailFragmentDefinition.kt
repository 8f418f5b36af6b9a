/*
 * Builds an EmailFragment around an OnNextChangeListener that the caller must pass as the first
 * definition parameter when requesting the fragment from Koin.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EmailFragmentDefinition : (Scope, DefinitionParameters) -> EmailFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): EmailFragment {
        // Nothing comes from the scope, and leaving out the parameter or passing another type
        // makes resolution fail.
        return EmailFragment(
            parameters.component1<OnNextChangeListener>()
        )
    }
}
