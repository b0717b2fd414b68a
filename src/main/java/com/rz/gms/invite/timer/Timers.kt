/*
 * Runs delayed Runnables one at a time on a single daemon thread that does not keep the JVM alive.
 * Pending runs are tracked by key: posting again under a pending key cancels the earlier run, and
 * removeRunnable or clearRunnable cancel by key without interrupting a run already under way.
 */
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

    /**
     * key：之后用 removeRunnable(key) 取消；默认是 runnable 本身
     */
    @JvmOverloads
    fun postRunnableDelay(runnable: Runnable, delayMs: Long, key: Runnable = runnable) {
        // The key's entry is removed before the run starts, so a task can post itself again under
        // the same key.
        futures.put(key, executor.schedule({
            futures.remove(key)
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
