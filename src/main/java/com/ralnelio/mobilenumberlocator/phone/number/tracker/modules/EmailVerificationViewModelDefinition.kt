package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationViewModel

import org.koin.core.definition.Definition

/**
 * The dependency is resolved from the scope by its declared type at creation.
 */
internal val EmailVerificationViewModelDefinition: Definition<EmailVerificationViewModel> = {
    EmailVerificationViewModel(get())
}
