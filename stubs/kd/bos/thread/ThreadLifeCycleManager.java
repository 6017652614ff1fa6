package kd.bos.thread;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the host platform's thread life-cycle manager, which watches the pools it is
 * given; nothing watches them here, so the pool is returned as it is.
 */
public class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService executorService) {
        return executorService;
    }
}
