package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.mail.EmailService

import org.koin.core.definition.Definition

/**
 * Needs nothing from the scope or the caller, so no other binding is required.
 */
internal val EmailServiceDefinition: Definition<EmailService> = {
    EmailService()
}
