package kd.bos.threads;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's rejection handler: a task that finds the queue full waits for
 * room in it; one that cannot wait fails with BosErrorCode.bOS.
 */
public class WaitingRejectedHandler implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        try {
            executor.getQueue().put(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDException(e, BosErrorCode.bOS);
        }
    }
}
