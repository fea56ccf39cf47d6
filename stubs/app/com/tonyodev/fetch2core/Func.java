package com.tonyodev.fetch2core;

/**
 * Stand-in for Fetch2's callback type (Fetch2 is not served here): receives one result.
 */
public interface Func<R> {
    void call(R result);
}
