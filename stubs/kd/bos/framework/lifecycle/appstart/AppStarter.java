package kd.bos.framework.lifecycle.appstart;

/**
 * Stand-in for the host platform's hook that it calls when the application starts.
 */
public interface AppStarter {
    void start();
}
