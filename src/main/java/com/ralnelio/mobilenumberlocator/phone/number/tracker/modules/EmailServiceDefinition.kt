/*
 * Koin definition that builds a new EmailService with no dependencies or parameters.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.mail.EmailService

import org.koin.core.definition.Definition

internal val EmailServiceDefinition: Definition<EmailService> = {
    EmailService()
}
