/*
 * Stand-in for io.socket.ThreadPoolManager, a class that no served package has: a small thread pool
 * that NetStateCenter (reconnect attempts) and CrashHandler (crash record upload) hand their work to.
 * Compiled with the library from stubs/java; not the original class.
 */
package io.socket;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "gms-pool");
                thread.setDaemon(true);
                return thread;
            });

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Drops the runnable if it is still waiting in the queue.
     */
    public void remove(Runnable runnable) {
        executor.remove(runnable);
    }
}
