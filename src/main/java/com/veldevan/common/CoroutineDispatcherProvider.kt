/*
 * Hands out the main, Default and IO coroutine dispatchers from one instance that callers can
 * receive.
 */
package com.veldevan.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class CoroutineDispatcherProvider {
    val main: CoroutineDispatcher
        get() = Dispatchers.Main
    val backgroundHeavy: CoroutineDispatcher
        get() = Dispatchers.Default
    val backgroundLight: CoroutineDispatcher
        get() = Dispatchers.IO
}
