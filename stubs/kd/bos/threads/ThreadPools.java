package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's thread pools. As the platform's do, a task runs with the
 * request context of the thread that handed it in. executeOnce runs a task on a thread of its
 * own, unless a task of the same name is still running. The threads are daemons.
 */
public class ThreadPools {
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String poolName, int nThreads) {
        return new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                task -> newThread(task, poolName)) {
            @Override
            public void execute(Runnable task) {
                super.execute(withContext(task));
            }
        };
    }

    public static void executeOnce(String name, Runnable task) {
        if (RUNNING.add(name)) {
            newThread(withContext(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.remove(name);
                }
            }), name).start();
        }
    }

    private static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext.set(ctx);
            task.run();
        };
    }

    private static Thread newThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}
