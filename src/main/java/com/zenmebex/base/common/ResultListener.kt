/*
 * Callback pair reporting either success or an error message with an optional cause.
 */
package com.zenmebex.base.common

interface ResultListener {
    fun onSuccess()
    fun onError(message: String, error: Throwable?)
}
