/*
 * Holds top-level preference keys, request codes, the default map zoom and permission groups.
 * JvmName sets the Java-facing class name to ConstantsKt.
 */
@file:JvmName("ConstantsKt")

package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

import android.Manifest

// Preference keys
const val KEY_IS_AGREE = "key_is_agree"
/**
 * Each string names a stored preference. Changing one loses any value saved under the old string.
 */
const val KEY_LOCATION_CLICK = "key_location_click"
const val KEY_PROFILE_CLICK = "key_profile_click"
const val KEY_ISLOGEDIN = "key_is_logged_in"
const val KEY_USER = "key_user"
const val KEY_CHAT_CLICK = "key_chat_click"
const val KEY_GROU_CHAT_CLICK = "key_group_chat_click"
const val KEY_CONTACT_LOAD = "key_contact_loaded"
const val KEY_TERM_SERVICE_ALLOW = "key_allow_term_service"


/**
 * The codes 100 to 107 are distinct, so a result callback can tell which request answered.
 */
const val STORAGE_PERMISSION_REQUEST_CODE = 100
const val CAMERA_PERMISSION_REQUEST_CODE = 101
const val GALLERY_REQUEST_CODE = 102
const val CAMERA_REQUEST_CODE = 103
const val CONTACT_PERMISSION_REQUEST_CODE = 104
const val CONVERSATION_REQUEST_CODE = 105
const val LOCATION_PERMISSION_REQUEST_CODE = 106
const val CREATE_GROUP_REQUEST = 107
const val DEFAULT_MAP_ZOOM = 17f

val STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)
/**
 * The camera flow asks for the storage permissions plus CAMERA, so this set contains
 * STORAGE_PERMISSIONS.
 */
val CAMERA_PERMISSION = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA
)
val CONTACT_PERMISSION = arrayOf(
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS
)
val LOCATION_PERMISSION = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
)
