package com.zenmebex.base.utils

private val startTimes = mutableMapOf<String, Long>()

// Starts timing for the given label
fun s(label: String) {
    // Starting a running label again overwrites its start time.
    startTimes[label] = System.currentTimeMillis()
}

// Logs the time elapsed since s(label) and clears the label
fun e(label: String) {
    // Calling e without a matching s logs nothing.
    val startTime = startTimes[label] ?: return
    val duration = System.currentTimeMillis() - startTime
    OzLogger.log("", "$label duration was $duration ms")
    startTimes.remove(label)
}
