package com.android.internal.util;

/**
 * Stand-in for the host's hidden interface that Fresco 0.14 names; android-all 15 no longer has it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
