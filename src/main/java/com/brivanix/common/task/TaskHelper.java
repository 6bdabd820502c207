/*
 * One process-wide instance owns a single-thread scheduled executor, and run hands it each Task to
 * start after that task's delay.
 */
package com.brivanix.common.task;

import com.brivanix.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one background thread, one after another in the order they fall due, so that a
 * task that reads, changes and writes back a CPI row is never interleaved with another.
 */
public class TaskHelper {

    private static final String TAG = "TaskHelper";
    private static final TaskHelper sInstance = new TaskHelper();
    /**
     * A single thread means tasks never overlap. Tasks with equal delays start in the order they
     * were submitted.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    public static TaskHelper getInstance() {
        return sInstance;
    }

    public void run(final Task task) {
        mExecutor.schedule(() -> {
            try {
                task.execute();
            } catch (Exception e) {
                Logger.e(TAG, "task " + task.mName + " failed", e);
            }
        }, task.mDelayMillis, TimeUnit.MILLISECONDS);
    }
}
