package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ForgetPasswordViewModel

import org.koin.core.definition.Definition

/**
 * Any caller parameters are ignored; the only input is resolved from the scope.
 */
internal val ForgetPasswordViewModelDefinition: Definition<ForgetPasswordViewModel> = {
    ForgetPasswordViewModel(get())
}
