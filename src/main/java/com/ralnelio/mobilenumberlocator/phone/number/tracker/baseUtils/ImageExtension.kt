package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import java.io.ByteArrayOutputStream

/**
 * A Long is a user id (its thumbnail_url picture), a String a group id (its
 * thumbnail_group_url cover), a Contact shows its phone photo, else its user's picture; a Uri is
 * shown as it is. Null, or a picture that fails to load, shows the placeholder.
 */
fun ImageView.loadImage(image: Any?) {
    val model = when (image) {
        is Long -> context.getString(R.string.thumbnail_url, image)
        is String -> context.getString(R.string.thumbnail_group_url, image)
        is Contact -> image.photoPath.ifBlank { null } ?: image.user?.let { context.getString(R.string.thumbnail_url, it._id) }
        else -> image
    }
    Glide.with(this).load(model).placeholder(R.drawable.ic_profile_placeholder)
        .error(R.drawable.ic_profile_placeholder).into(this)
}

@JvmName("loadImageInto")
fun loadImage(imageView: ImageView, id: Any?) = imageView.loadImage(id)

/** Decodes the picture behind the uri, or null when it can't be read. */
fun Uri?.getBitmap(): Bitmap? = this?.let { uri ->
    MobileNumberTrackerApp.instance.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
}

@JvmName("getBitmapOf")
fun getBitmap(uri: Uri?) = uri.getBitmap()

/** Scales the bitmap down, keeping its shape, so that its longer side is at most maxSize. */
fun Bitmap?.resize(maxSize: Int): Bitmap? = this?.let {
    val scale = minOf(1f, maxSize.toFloat() / maxOf(width, height))
    Bitmap.createScaledBitmap(this, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true)
}

@JvmName("resizeOf")
fun resize(bitmap: Bitmap?, maxSize: Int) = bitmap.resize(maxSize)

/** JPEG bytes as one line of Base64. */
fun Bitmap?.toBase64String(): String? = this?.let {
    val bytes = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 90, bytes)
    Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
}
