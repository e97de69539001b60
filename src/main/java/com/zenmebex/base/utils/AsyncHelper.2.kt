package com.zenmebex.base.utils

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * A cached pool, so delayed and async tasks run in parallel instead of queueing behind each other.
 */
private val executor = Executors.newCachedThreadPool()

val mainThreadExecutor: Executor = object : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        handler.post(r)
    }
}

fun delay(millis: Long, block: () -> Unit) {
    // The sleep happens on a pool thread; block then runs on the main thread.
    object : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit?) {
            java.lang.Thread.sleep(millis)
        }

        override fun onPostExecute(result: Unit?) {
            block()
        }
    }.executeOnExecutor(executor)
}

/**
 * block runs on a pool thread; onComplete runs on the main thread after it returns.
 */
fun runAsync(block: () -> Unit, onComplete: () -> Unit) {
    object : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit?) {
            block()
        }

        override fun onPostExecute(result: Unit?) {
            onComplete()
        }
    }.executeOnExecutor(executor)
}

fun runOnMainThread(block: () -> Unit) {
    mainThreadExecutor.execute {
        block()
    }
}
