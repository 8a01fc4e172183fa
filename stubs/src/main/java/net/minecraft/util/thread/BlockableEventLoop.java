// Stand-in for Minecraft's BlockableEventLoop: a named thread running tasks in order.
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private volatile Thread thread;
    private final ThreadPoolExecutor tasks;

    protected BlockableEventLoop(String name) {
        // Tasks run on a pool thread that exits after a second idle, not on Minecraft's polled
        // loop.
        tasks = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                task -> thread = new Thread(task, name));
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.execute(task);
    }

    public void executeBlocking(Runnable task) {
        CompletableFuture.runAsync(task, this).join();
    }
}
