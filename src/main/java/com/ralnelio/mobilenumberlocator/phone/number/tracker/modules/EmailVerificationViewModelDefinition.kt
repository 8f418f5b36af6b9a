/*
 * Creates EmailVerificationViewModel for Koin; its single constructor argument is resolved from
 * the container by the inferred parameter type.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.verification.EmailVerificationViewModel

import org.koin.core.definition.Definition

internal val EmailVerificationViewModelDefinition: Definition<EmailVerificationViewModel> = {
    EmailVerificationViewModel(get())
}
