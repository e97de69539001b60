/*
 * Helpers that move work between a shared cached thread pool and the Android main thread, with
 * AsyncTask bridging the two: the pool runs the background step, then the completion step runs on
 * the main thread.
 */
package com.zenmebex.base.utils

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Posts each runnable to the main looper's queue, so it runs later even when called from the main
 * thread.
 */
val mainThreadExecutor: Executor = object : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        handler.post(r)
    }
}

/**
 * A cached pool starts new threads when none are idle, so concurrent delays sleep in parallel
 * instead of queuing.
 */
private val executor: ExecutorService = Executors.newCachedThreadPool()

// Runs block in the background, then onComplete on the main thread.
fun runAsync(block: () -> Unit, onComplete: () -> Unit) {
    object : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg nothing: Unit?) = block()

        override fun onPostExecute(result: Unit?) = onComplete()
    }.executeOnExecutor(executor)
}

fun runOnMainThread(block: () -> Unit) {
    mainThreadExecutor.execute(block)
}

// Runs block on the main thread after waiting millis in the background.
fun delay(millis: Long, block: () -> Unit) {
    object : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg nothing: Unit?) {
            Thread.sleep(millis)
        }

        override fun onPostExecute(result: Unit?) {
            block()
        }
    }.executeOnExecutor(executor)
}
