package com.rz.gms.invite.timer

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 延时任务，运行在 Java 线程上（不依赖 Android Looper）
 */
class Timers private constructor() {

    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "gms-timers").apply { isDaemon = true }
    }

    private val futures = ConcurrentHashMap<Runnable, ScheduledFuture<*>>()

    fun postRunnableDelay(runnable: Runnable, delayMs: Long) {
        futures.put(runnable, executor.schedule({
            futures.remove(runnable)
            runnable.run()
        }, delayMs, TimeUnit.MILLISECONDS))?.cancel(false)
    }

    fun removeRunnable(runnable: Runnable) {
        futures.remove(runnable)?.cancel(false)
    }

    fun clearRunnable() {
        futures.keys.forEach { removeRunnable(it) }
    }

    companion object {
        private val instance = Timers()

        @JvmStatic
        fun getInstance(): Timers = instance
    }
}
