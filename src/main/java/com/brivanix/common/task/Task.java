/*
 * Base for work run by TaskHelper, which uses the name in its failure log and the delay in
 * milliseconds as the wait before execute.
 */
package com.brivanix.common.task;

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
