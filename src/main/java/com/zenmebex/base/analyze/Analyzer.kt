package com.zenmebex.base.analyze

interface Analyzer<I, O> {

    fun analyzeData(data: I): O

    var prepared: Boolean

    fun info(): String

    /**
     * Does nothing by default, so only implementations holding resources need to override it.
     */
    fun release() {
    }
}
