package com.app.fiveinthirty;

/**
 * Completion hook for the chained asynchronous billing queries.
 */
public class Callback {
    // Always overridden by the anonymous subclasses that use it.
    public  void invoke() {
        // throw null raises a NullPointerException when invoke is not overridden.
        throw null;
    }
}
