/*
 * Koin definition that builds a ContactAdapter purely from parameters passed at the injection
 * site.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import androidx.appcompat.app.AppCompatActivity

import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.AdapterType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ContactAdapter

import org.koin.core.definition.Definition

/**
 * Destructuring reads parameters by position, so callers must pass the AdapterType first and the
 * AppCompatActivity second.
 */
internal val ContactAdapterDefinition: Definition<ContactAdapter> = {
    val (type: AdapterType, activity: AppCompatActivity) = it
    ContactAdapter(type, activity)
}
