/*
 * Creates EmailViewModel for Koin, with its one dependency looked up in the container by type.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.email.EmailViewModel

import org.koin.core.definition.Definition

internal val EmailViewModelDefinition: Definition<EmailViewModel> = {
    EmailViewModel(get())
}
