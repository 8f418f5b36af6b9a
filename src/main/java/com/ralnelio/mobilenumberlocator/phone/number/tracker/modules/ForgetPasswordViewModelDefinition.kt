/*
 * Creates ForgetPasswordViewModel for Koin, resolving its single constructor dependency from the
 * container by type.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ForgetPasswordViewModel

import org.koin.core.definition.Definition

internal val ForgetPasswordViewModelDefinition: Definition<ForgetPasswordViewModel> = {
    ForgetPasswordViewModel(get())
}
