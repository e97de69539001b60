/*
 * Android helpers for finding the first leaf view of a type, scaling dp to pixels, reading a
 * content URI's display name, and converting or mirroring rectangles.
 */
package com.zenmebex.base.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup

/**
 * Only leaves under the content view are searched, so a T that is itself a ViewGroup is never
 * found.
 */
inline fun <reified T : View> Activity.findFirst(): T? =
    (window.decorView.findViewById<View>(android.R.id.content) as ViewGroup)
        .getAllChildren().firstOrNull { it is T } as? T

/**
 * Unlike the Activity version, this returns the match as View, without casting it to T.
 */
inline fun <reified T> ViewGroup.findFirst(): View? = getAllChildren().firstOrNull { it is T }

// Flattened list of all leaf views below this group
fun ViewGroup.getAllChildren(): List<View> {
    // Children are visited in index order, with each group expanded in place.
    return (0 until childCount)
        .map { getChildAt(it) }
        .flatMap { if (it is ViewGroup) it.getAllChildren() else listOf(it) }
}

fun Context.dp(dp: Float): Float {
    // For example, a density of 2.0 turns 8f into 16f.
    return dp * resources.displayMetrics.density
}

fun Context.getFilename(uri: Uri): String? {
    var result: String? = null
    val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    cursor?.use {
        // Only the first row is read, so the result is null when the query gives no cursor or no
        // rows.
        if (it.moveToFirst()) result = it.getString(0)
    }
    return result
}

fun Rect.toRectF(): RectF {
    return RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
}

fun Rect.flipHorizontal(origin: Int): Rect {
    // Mirrors the rectangle across x = origin: with origin 100, left 10 and right 30 become left
    // 190 and right 170.
    val left = 2 * origin - left
    val right = 2 * origin - right
    return Rect(left, top, right, bottom)
}
