// Stand-in for BungeeCord's TaskScheduler: runAsync on worker threads, with a wait until every queued task is done.
package stubs.bungee;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandinScheduler implements TaskScheduler {

    record Task(int getId, Plugin getOwner, Runnable getTask) implements ScheduledTask {
        @Override public void cancel() { throw new UnsupportedOperationException("not in the stand-in"); }
    }

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "proxy-async");
        t.setDaemon(true);
        return t;
    });
    private int pending;

    StandinScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        Task scheduled = new Task(ids.incrementAndGet(), owner, task);
        synchronized (this) { pending++; }
        pool.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Task #" + scheduled.getId() + " of " + owner.getDescription().getName() + " failed", e);
            } finally {
                synchronized (this) { pending--; notifyAll(); }
            }
        });
        return scheduled;
    }

    /** Waits until no queued task is left (tasks queued by running tasks included); false on timeout. */
    public synchronized boolean awaitIdle(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    // Members no caller uses.
    @Override public void cancel(int id) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public void cancel(ScheduledTask task) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public int cancel(Plugin owner) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("not in the stand-in"); }
}
