/*
 * Builds a PasswordFragment around the OnNextChangeListener that the caller supplies as the first
 * definition parameter when asking Koin for the fragment.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.password.PasswordFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PasswordFragmentDefinition : (Scope, DefinitionParameters) -> PasswordFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): PasswordFragment {
        // Only the parameters feed the constructor, and without a listener of that type the lookup
        // fails.
        return PasswordFragment(
            parameters.component1<OnNextChangeListener>()
        )
    }
}
