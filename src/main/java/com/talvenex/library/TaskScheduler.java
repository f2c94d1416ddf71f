/*
 * Runs repeating tasks at set times from one scheduler thread. Tasks wait in a list sorted by next
 * run time. The thread takes the due head, moves it to the running list and posts it to the main
 * looper or a worker pool. When a task runs, it first sets its next time from its run start and
 * rejoins the sorted list, then executes. All of this happens under the pendingTasks lock that
 * guards both lists, so execution blocks scheduling. A TaskAbortException ends a task's
 * repetition, and nothing runs until start is called.
 */
package com.talvenex.library;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
    private static final SortedTaskList pendingTasks = new SortedTaskList();
    private static final ArrayList<Task> runningTasks = new ArrayList<>();

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static long lastTickTime = 0;
    /**
     * With an unbounded queue the pool does not grow past its 4 core threads; further tasks wait
     * in the queue.
     */
    private static final ThreadPoolExecutor workerPool =
            new ThreadPoolExecutor(4, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    private static SchedulerThread schedulerThread = null;

    /**
     * For a unique task, every queued or running task of exactly the same class is removed first,
     * this one included. Afterwards it is the only pending task of its class.
     */
    public static void schedule(Task job) {
        synchronized (pendingTasks) {
            if (job.unique) cancelTasksOf(job.getClass());
            // Remove from running and add to pending
            runningTasks.remove(job);
            pendingTasks.add(job);
        }
    }

    public static Task findTask(Class type) {
        synchronized (pendingTasks) {
            for (Task task : pendingTasks)
                if (task.getClass() == type)
                    return task;
        }
        return null;
    }

    public static void reschedule(Task job) {
        synchronized (pendingTasks) {
            //Ensure that binary sort functions correctly
            pendingTasks.remove(job);
            // The removal above scans by identity rather than binary search, so it finds the task
            // even though its nextRunTime has already changed.
            schedule(job);
        }
    }

    public static void cancelTasksOf(Class type) {
        synchronized (pendingTasks) {
            // Iterating backward keeps index removals from skipping entries; subclasses do not
            // match.
            for (int i = pendingTasks.size() - 1; i >= 0; i--)
                if (pendingTasks.get(i).getClass() == type)
                    pendingTasks.remove(i);

            for (int i = runningTasks.size() - 1; i >= 0; i--)
                if (runningTasks.get(i).getClass() == type)
                    runningTasks.remove(i);
        }
    }

    /**
     * The loop sleeps at most 100 ms per pass, so a live loop stays inside this 250 ms window
     * unless it is waiting on the lock, e.g. while a task executes.
     */
    public static boolean isTicking() {
        return lastTickTime > (System.currentTimeMillis() - 250);
    }

    public static void start() {
        if (schedulerThread != null) stop();
        schedulerThread = new SchedulerThread();
        schedulerThread.setName("Scheduler");
        schedulerThread.start();
    }

    public static void stop() {
        // Only clears the flag. The old thread finishes its current pass, and queued tasks remain
        // for the next start.
        if (schedulerThread != null) schedulerThread.running = false;
        schedulerThread = null;
    }

    public static class TaskAbortException extends RuntimeException {
        public TaskAbortException() {
            super();
        }
    }

    private static class SortedTaskList extends ArrayList<Task> {
        @Override
        public boolean add(Task e) {
            // E.g. run times 100, 200, 300 and a new 250: binarySearch returns -3, giving place 2.
            // An equal time inserts at the index found.
            int place = Collections.binarySearch(this, e);
            if (place < 0)
                place = -(place + 1);
            add(place, e);
            return true;
        }
    }

    public static abstract class Task implements Comparable<Task>, Runnable {

        public volatile long lastRunStart = 0;
        private volatile long nextRunTime;
        private volatile long intervalMs;
        private final boolean onMainThread;
        private final String name;
        private boolean unique;
        private static TaskOptions defaultOptions = new TaskOptions(false, false);

        public Task(String name, long initialDelay, boolean onMainThread) {
            this(name, initialDelay, onMainThread, defaultOptions);
        }

        public Task(String name, long initialDelay, boolean onMainThread, TaskOptions options) {
            // E.g. initialDelay 10000 without skipInitialDelay: first run 10 s after construction,
            // then every 10 s. A negative delay is due at once yet repeats at its absolute value.
            this.nextRunTime = System.currentTimeMillis() + (options.skipInitialDelay ? 0 : initialDelay);
            this.name = name;
            this.intervalMs = Math.abs(initialDelay);
            this.onMainThread = onMainThread;
            this.unique = options.unique;
            // Construction registers the task, so creating one is enough to schedule it.
            TaskScheduler.schedule(this);
        }

        @Override
        public int compareTo(Task other) {
            if (nextRunTime > other.nextRunTime) return 1;
            if (nextRunTime < other.nextRunTime) return -1;
            return 0;
        }

        public void reschedule(long intervalFromRunStart) {
            // Measuring from the run's start keeps the period fixed however long execute takes.
            long t = lastRunStart > 0 ? lastRunStart : System.currentTimeMillis();
            nextRunTime = t + intervalFromRunStart;

            if (TalvenexLog.verbosity >= 7)
                TalvenexLog.info("Scheduler", "%s next run in %d ms (%d)", name, nextRunTime - System.currentTimeMillis(), System.currentTimeMillis());

            TaskScheduler.reschedule(this);
        }

        public void execute() {

        }

        @Override
        public final void run() {
            try {
                synchronized (pendingTasks) {
                    lastRunStart = System.currentTimeMillis();
                    // A task cancelled after dispatch is no longer in the running list and is
                    // skipped. Rescheduling precedes execute, so an ordinary exception still
                    // leaves the next run queued.
                    if (runningTasks.contains(this)) {
                        reschedule(intervalMs);
                        execute();
                    }
                }

                if (TalvenexLog.verbosity >= 7)
                    TalvenexLog.info("Scheduler", "Executed task \"%s\" at %d. Exec time: %d", name, lastRunStart, System.currentTimeMillis() - lastRunStart);

            } catch (TaskAbortException tae) {
                // Removing from both lists drops the repetition queued just before execute.
                synchronized (pendingTasks) {
                    pendingTasks.remove(this);
                    runningTasks.remove(this);
                }
            } catch (Exception e) {
                if (TalvenexLog.verbosity >= 3)
                    TalvenexLog.error("scheduler", "Runner [%s] excepted\n%s", name, e.getMessage());
                e.printStackTrace();
                // Waits until no other thread holds this task's monitor
                synchronized (this) {
                }
            }
        }
    }

    private static class SchedulerThread extends Thread {

        volatile boolean running = true;

        private void dispatch(Task job) {
            if (job.onMainThread) {
                mainHandler.post(job);
            } else {
                workerPool.submit(job);
            }
        }

        public void run() {
            while (running) {
                // Set tick time
                lastTickTime = System.currentTimeMillis();
                // Get time after setting tick time for current time
                long now = System.currentTimeMillis();
                // Look at first task in list
                Task task = null;
                synchronized (pendingTasks) {
                    if (pendingTasks.size() > 0)
                        task = pendingTasks.get(0);
                }

                if (task != null && now >= task.nextRunTime) {
                    synchronized (pendingTasks) {
                        // Cancelled or rescheduled since the head was read: look again.
                        if (now < task.nextRunTime || !pendingTasks.remove(task))
                            continue;
                        runningTasks.add(task);
                    }

                    try {
                        // If this throws InternalError, schedule puts the task back with its
                        // unchanged time, so it is due again on the next pass.
                        this.dispatch(task);
                    } catch (InternalError e) {
                        // Reschedule task
                        schedule(task);
                    }
                } else {
                    // Sleeps until the head is due, capped at 100 ms so an earlier task added
                    // meanwhile is noticed soon. An empty list waits 100 ms.
                    long sleepTime = task != null ? task.nextRunTime - now : 100;
                    sleepTime = Math.min(100, sleepTime);
                    sleepTime = Math.max(0, sleepTime);
                    BaseActivity.sleepQuietly(sleepTime);
                }
            }
        }
    }

    public static class TaskOptions {
        private boolean unique;
        private boolean skipInitialDelay;

        public TaskOptions(boolean unique, boolean skipInitialDelay) {
            this.unique = unique;
            this.skipInitialDelay = skipInitialDelay;
        }
    }
}
