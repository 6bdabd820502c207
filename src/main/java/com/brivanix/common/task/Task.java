package com.brivanix.common.task;

/**
 * A piece of background work that TaskHelper runs after its delay.
 */
public abstract class Task {

    final String mName;
    final long mDelayMillis;

    public Task() {
        this("task", 0);
    }

    public Task(String name, long delayMillis) {
        mName = name;
        mDelayMillis = delayMillis;
    }

    public abstract void execute() throws Exception;
}
