/*
 * Creates LoginViewModel for Koin, resolving its one constructor argument from the container.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LoginViewModel

import org.koin.core.definition.Definition

internal val LoginViewModelDefinition: Definition<LoginViewModel> = {
    LoginViewModel(get())
}
