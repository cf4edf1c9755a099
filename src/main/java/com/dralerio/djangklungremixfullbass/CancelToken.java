/*
 * Volatile flag set once and never cleared, so a cancel on one thread reaches a polling loop on
 * another.
 */
package com.dralerio.djangklungremixfullbass;

/**
 * A thread safe {@link Cancelable} flag.
 */
public class CancelToken implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
