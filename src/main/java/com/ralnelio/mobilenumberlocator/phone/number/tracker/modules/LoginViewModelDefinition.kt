package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LoginViewModel

import org.koin.core.definition.Definition

/**
 * The single constructor argument is resolved from the Koin scope; resolution fails if it is
 * unbound.
 */
internal val LoginViewModelDefinition: Definition<LoginViewModel> = {
    LoginViewModel(get())
}
