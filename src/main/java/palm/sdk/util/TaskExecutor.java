package palm.sdk.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's network and binder tasks off the calling thread.
 */
public class TaskExecutor {

    public static final TaskExecutor instance = new TaskExecutor();

    public final Executor executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return instance;
    }
}
