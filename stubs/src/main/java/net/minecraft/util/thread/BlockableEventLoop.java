// Stand-in for Minecraft's BlockableEventLoop: a named thread that runs the tasks handed to it in
// order; a task handed over on that thread runs at once. The thread ends after a second idle.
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
        tasks = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                task -> thread = new Thread(task, name));
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.execute(task);
    }

    public void executeBlocking(Runnable task) {
        CompletableFuture.runAsync(task, this).join();
    }
}
