/*
 * Creates an EmailVerificationFragment wired to an OnNextChangeListener that the caller supplies
 * as the first definition parameter. It follows the same pattern as the other registration-step
 * fragment definitions.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EmailVerificationFragmentDefinition : (Scope, DefinitionParameters) -> EmailVerificationFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): EmailVerificationFragment {
        // The scope is unused, so the listener must be passed at resolution.
        return EmailVerificationFragment(
            parameters.component1<OnNextChangeListener>()
        )
    }
}
