/*
 * Sends a message to the Android debug log under the given tag.
 */
package com.zenmebex.base.utils

import android.util.Log

object OzLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
