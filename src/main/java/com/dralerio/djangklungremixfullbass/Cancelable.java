/*
 * Cooperative cancellation: cancel asks for a stop, and the worker polls isCancelled.
 */
package com.dralerio.djangklungremixfullbass;

/**
 * Lets a running operation be asked to stop.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
