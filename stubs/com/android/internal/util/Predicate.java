/*
 * Stand-in for a hidden platform interface that later Android versions no longer ship. The
 * image pipeline of Fresco 0.8.1 (served, used as it is) matches cache keys with it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
