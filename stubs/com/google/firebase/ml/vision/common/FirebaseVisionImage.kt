// Stand-in for Firebase ML Vision's image classes, which no registry serves: an image keeps what
// it was made from, the bitmap, or the media image and its rotation.
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap
import android.media.Image

class FirebaseVisionImage private constructor(val bitmap: Bitmap?, val mediaImage: Image?, val rotation: Int) {
    companion object {
        fun fromBitmap(bitmap: Bitmap) = FirebaseVisionImage(bitmap, null, FirebaseVisionImageMetadata.ROTATION_0)
        fun fromMediaImage(image: Image, rotation: Int) = FirebaseVisionImage(null, image, rotation)
    }
}

/**
 * Lacks ROTATION_180, which the Firebase class also defines.
 */
object FirebaseVisionImageMetadata {
    const val ROTATION_0 = 0
    const val ROTATION_90 = 1
    const val ROTATION_270 = 3
}
