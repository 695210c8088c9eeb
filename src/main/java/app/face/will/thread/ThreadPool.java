package app.face.will.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    /**
     * One thread, so the will video's start, frames and stop run in the order they were submitted.
     */
    public static final ExecutorService singleVideoEncodeExecutor = Executors.newSingleThreadExecutor();

    public interface ThreadTask<T> {
    }
}
