package com.dralerio.djangklungremixfullbass;

/**
 * Marks a component that takes part in audio cache events.
 */
public interface CacheEventListener {
}
