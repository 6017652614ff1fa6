/*
 * Builds fixed-size thread pools whose core and maximum sizes are equal. Tasks wait in a bounded
 * LinkedBlockingQueue, and threads are named from the pool name plus a counter that starts at 1,
 * such as rules-1 and rules-2. The executor is wrapped by ThreadLifeCycleManager and hands tasks
 * to WaitingRejectedHandler when both the queue and the threads are full.
 */
package kd.hr.bree.business.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.WaitingRejectedHandler;

/**
* @description: 线程池工具类,适用多线程任务执行场景
 */
public class ThreadPoolTool {

    private ThreadPoolTool() {
    }
    /**
     * @param poolName        线程前缀
     * @param nThreads        并发数
     * @param queueSize 队列长度
     * */
    public static ExecutorService newExecutorService(String poolName, int nThreads, int queueSize) {
        return createFixedThreadPool(poolName, nThreads, queueSize);
    }

    private static ExecutorService createFixedThreadPool(String poolName, int nThreads, int queueSize) {
        // Thread counts above 1000 are capped at 1000. A count of zero or less, or a queue size
        // below 1, makes ThreadPoolExecutor or LinkedBlockingQueue throw IllegalArgumentException.
        if (nThreads > 1000) {
            nThreads = 1000;
        }
        return ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(nThreads, nThreads, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(queueSize),
            new ThreadFactory() {
                // Each pool has its own counter, so thread numbering restarts at 1 for every pool
                // created.
                private AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, poolName + "-" + atomicInteger.incrementAndGet());
                }
            }, new WaitingRejectedHandler()));
    }

}
