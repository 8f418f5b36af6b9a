package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailViewModel

import org.koin.core.definition.Definition

/**
 * The lone argument comes from the scope, not from caller-supplied parameters.
 */
internal val EmailViewModelDefinition: Definition<EmailViewModel> = {
    EmailViewModel(get())
}
