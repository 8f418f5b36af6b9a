/*
 * Bundles the app's remote API, email, local storage and database services into one value, so they
 * can be handed around together.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.mail.EmailService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService

/**
 * Being a data class, equality and copy are based on these four service references.
 */
data class DataManager(
    val apiService: ApiService,
    val emailService: EmailService,
    val storageService: StorageService,
    val databaseService: AppDatabase
)
